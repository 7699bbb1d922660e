// Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): a copy of one node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Firebase's DataSnapshot, this stub offers no getKey, child, exists or typed getValue.
 */
public class DataSnapshot {

    private final Object value;
    private final List<DataSnapshot> children = new ArrayList<>();

    DataSnapshot(Object value) {
        Map<Object, Object> copy = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getValue());
                children.add(snapshot);
                copy.put(child.getKey(), snapshot.value);
            }
        }
        this.value = value instanceof Map ? copy : value;
    }

    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    public Object getValue() {
        return value;
    }
}

// Stand-in for the Firebase Realtime Database, which is neither served nor reachable here: one tree in
// memory for the life of the process, children in key order, child listeners told on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final Map<ChildEventListener, Query> listeners = new LinkedHashMap<>();
    private long lastKey;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Keys here are a counter, zero-padded to 19 digits after a dash, so they sort in push order.
     * Real push keys are built from the time plus random characters.
     */
    synchronized String newKey() {
        return String.format(Locale.ROOT, "-%019d", ++lastKey);
    }

    @SuppressWarnings("unchecked")
    private TreeMap<String, Object> node(String path) {
        TreeMap<String, Object> node = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (!(node.get(part) instanceof TreeMap)) node.put(part, new TreeMap<String, Object>());
            node = (TreeMap<String, Object>) node.get(part);
        }
        return node;
    }

    synchronized void listen(Query query, ChildEventListener listener) {
        listeners.put(listener, query);
        TreeMap<String, Object> parent = node(query.path);
        List<String> keys = new ArrayList<>(parent.keySet());
        // The limit is applied only when the listener registers. Real limitToLast also sends
        // onChildRemoved when a newer child pushes an old one out of the window, but this code
        // never does.
        for (String key : keys.subList(Math.max(0, keys.size() - query.limit), keys.size())) {
            tell(listener, parent.get(key), false);
        }
    }

    synchronized void forget(ChildEventListener listener) {
        listeners.remove(listener);
    }

    synchronized void update(String path, Map<String, Object> values) {
        if (values.isEmpty()) return;
        List<Object[]> events = new ArrayList<>();
        for (Map.Entry<ChildEventListener, Query> listener : listeners.entrySet()) {
            String at = listener.getValue().path;
            Collection<String> keys = at.equals(path) ? values.keySet() : path.startsWith(at + "/")
                    ? Collections.singleton(path.substring(at.length() + 1).split("/")[0]) : Collections.<String>emptySet();
            for (String key : keys) events.add(new Object[]{listener.getKey(), at, key, node(at).containsKey(key)});
        }
        TreeMap<String, Object> node = node(path);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object v = value.getValue();
            node.put(value.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        for (Object[] e : events) {
            tell((ChildEventListener) e[0], node((String) e[1]).get(e[2]), (Boolean) e[3]);
        }
    }

    private void tell(ChildEventListener listener, Object value, boolean changed) {
        DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> {
            // previousChildName is always null here, while real Firebase passes the key of the
            // preceding sibling.
            if (changed) listener.onChildChanged(snapshot, null);
            else listener.onChildAdded(snapshot, null);
        });
    }
}

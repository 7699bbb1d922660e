// Stand-in for the Firebase Realtime Database's DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(db, path + "/" + name);
    }

    public DatabaseReference push() {
        return child(db.newKey());
    }

    public String getKey() {
        // For the root path, which is empty, this gives an empty string; real Firebase gives null
        // for the root's key.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void updateChildren(Map<String, Object> values) {
        db.update(path, values);
    }
}

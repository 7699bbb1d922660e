// Stand-in for the Firebase Realtime Database's Query (see FirebaseDatabase): a path and a limit.
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase db;
    final String path;
    final int limit;

    Query(FirebaseDatabase db, String path, int limit) {
        this.db = db;
        this.path = path;
        this.limit = limit;
    }

    /**
     * Any limit is accepted here, while real Firebase throws IllegalArgumentException for a limit
     * that is not positive.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        db.forget(listener);
    }
}

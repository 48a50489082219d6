// Stand-in for Firebase Realtime Database's com.google.firebase.database.Query: no server answers, so
// every read is cancelled at once.
package com.google.firebase.database;

public class Query {
    protected final String path;

    Query(String path) {
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
        // Nothing to keep in sync: the server can't be reached.
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onCancelled(new DatabaseError("The database server can't be reached (reading " + path + ")"));
    }
}

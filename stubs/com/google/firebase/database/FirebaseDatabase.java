// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase: a database
// whose server can't be reached.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
        // Nothing is cached: no value ever arrives from the server.
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}

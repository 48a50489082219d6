// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference (a path).
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path);
    }
}

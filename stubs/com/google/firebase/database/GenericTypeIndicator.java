// Stand-in for Firebase Realtime Database's com.google.firebase.database.GenericTypeIndicator: its
// anonymous subclasses name the generic type a value is read as.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}

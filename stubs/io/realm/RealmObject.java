// Stand-in for Realm's io.realm.RealmObject (Realm needs a native library the JVM can't load).
package io.realm;

/** Base class of the objects that the in-memory Realm stores. */
public abstract class RealmObject {
}

// Stand-in for Realm's io.realm.RealmResults (Realm needs a native library the JVM can't load).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The objects a query found, in the order they were first stored. */
public class RealmResults<E> extends AbstractList<E> {

    private final List<E> found;

    RealmResults(List<E> found) {
        this.found = found;
    }

    @Override
    public E get(int index) {
        return found.get(index);
    }

    @Override
    public int size() {
        return found.size();
    }
}

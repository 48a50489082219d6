// Stand-in for Realm's io.realm.Realm (Realm needs a native library the JVM can't load): an in-memory store.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Objects live in memory for the process, per configuration name, keyed by their @PrimaryKey field.
 * One write transaction at a time per name: it works on a copy of the tables that commit publishes
 * and cancel drops, so readers see only committed data.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        volatile Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    }

    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private Map<Class<?>, Map<Object, RealmObject>> working;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Starts the process's Realms empty (a new Application starts with no data). */
    public static void init(Context context) {
        synchronized (STORES) {
            // Unlike Realm's init, this deletes all stored data, which in Realm lives on disk
            // across processes.
            STORES.clear();
        }
    }

    /**
     * Each call makes a new instance over the shared named store, whereas Realm caches one
     * instance per thread and counts opens against closes.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.getName(), name -> new Store()));
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } finally {
            if (working != null) {
                cancelTransaction();
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (working == null) {
            throw new IllegalStateException("Changing a Realm needs a write transaction");
        }
        Field key = primaryKeyField(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        // The shallow reflective copy is returned as a plain object, so later changes to it reach
        // the store without a transaction; Realm returns a managed object whose setters need one.
        E copy = copyOf(object);
        working.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(read(copy, key), copy);
        return copy;
    }

    public void close() {
        if (working != null) {
            cancelTransaction();
        }
        closed = true;
    }

    private void beginTransaction() {
        checkOpen();
        if (working != null) {
            throw new IllegalStateException("A write transaction is already open in this Realm");
        }
        store.writeLock.lock();
        working = new HashMap<>();
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : store.tables.entrySet()) {
            working.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
    }

    private void commitTransaction() {
        store.tables = working;
        working = null;
        store.writeLock.unlock();
    }

    private void cancelTransaction() {
        working = null;
        store.writeLock.unlock();
    }

    /**
     * No thread check: Realm throws when an instance is used from a thread other than the one that
     * opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    <E extends RealmObject> List<E> objects(Class<E> clazz) {
        checkOpen();
        Map<Object, RealmObject> table = (working != null ? working : store.tables).get(clazz);
        List<E> objects = new ArrayList<>();
        if (table != null) {
            for (RealmObject object : table.values()) {
                objects.add(clazz.cast(object));
            }
        }
        return objects;
    }

    static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object read(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOf(E object) {
        Class<?> clazz = object.getClass();
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a no-argument constructor", e);
        }
    }
}

// Stand-in for Realm's io.realm.RealmQuery (Realm needs a native library the JVM can't load).
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Finds the stored objects of one class whose fields hold the given values. */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Realm.findField(clazz, fieldName);
        conditions.put(fieldName, value);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : realm.objects(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        // A fixed list taken at this moment; Realm's RealmResults are live and reflect later
        // commits.
        return new RealmResults<>(found);
    }

    private boolean matches(E object) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = Realm.read(object, Realm.findField(clazz, condition.getKey()));
            Object wanted = condition.getValue();
            boolean equal = value instanceof Number && wanted instanceof Number
                    ? ((Number) value).longValue() == ((Number) wanted).longValue()
                    : value == null ? wanted == null : value.equals(wanted);
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}

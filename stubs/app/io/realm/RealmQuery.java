/*
 * Stand-in for Realm Java's RealmQuery (see Realm): queries over the in-memory store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.List;

public class RealmQuery<E> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        // These results are a fixed copy, whereas Realm Java's RealmResults update as the data
        // changes.
        return new RealmResults<>(objects);
    }

    public Number max(String fieldName) {
        Number max = null;
        for (E object : objects) {
            Number value = (Number) valueOf(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    static Object valueOf(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Field not found: " + fieldName, e);
        }
    }
}

/*
 * Stand-in for Realm Java (io.realm), which cannot run on a desktop JVM: a small in-memory object
 * store shared by every instance, with just the members that the app calls.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<Class<?>, List<Object>> store = new HashMap<>();
    private static Map<Class<?>, List<Object>> snapshot;
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a Realm instance.");
        }
        // The configuration's schema version and migration are never applied, and each call gives
        // a new instance, unlike Realm Java, which migrates on open.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // The query works on a copy, so later changes are not seen, unlike Realm Java's live
        // results.
        return new RealmQuery<>(objects(clazz));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    field.setAccessible(true);
                    field.set(object, primaryKeyValue);
                }
            }
            synchronized (Realm.class) {
                // An existing primary key is not checked, whereas Realm Java throws for a
                // duplicate.
                store.computeIfAbsent(clazz, k -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void beginTransaction() {
        checkOpen();
        synchronized (Realm.class) {
            if (snapshot != null) {
                // With one global snapshot, a second thread throws here, whereas Realm Java blocks
                // until the other write ends.
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            snapshot = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> entry : store.entrySet()) {
                snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        synchronized (Realm.class) {
            snapshot = null;
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (Realm.class) {
            store.clear();
            store.putAll(snapshot);
            snapshot = null;
        }
    }

    public void close() {
        closed = true;
    }

    static synchronized void delete(List<?> objects) {
        for (List<Object> list : store.values()) {
            list.removeAll(objects);
        }
    }

    static synchronized void checkInTransaction() {
        if (snapshot == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private static synchronized <E> List<E> objects(Class<E> clazz) {
        List<E> copy = new ArrayList<>();
        for (Object object : store.getOrDefault(clazz, new ArrayList<>())) {
            copy.add(clazz.cast(object));
        }
        return copy;
    }
}

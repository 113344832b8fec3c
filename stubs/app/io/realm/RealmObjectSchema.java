/*
 * Stand-in for Realm Java's RealmObjectSchema (see Realm): the stored fields of one class.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new HashMap<>();

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.putIfAbsent(fieldName, fieldType) != null) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        return this;
    }
}

/*
 * Stand-in for Realm Java's DynamicRealm (see Realm): the stored schema that a migration changes.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}

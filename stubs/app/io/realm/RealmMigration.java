/*
 * Stand-in for Realm Java's RealmMigration (see Realm): brings stored data from one schema version to another.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}

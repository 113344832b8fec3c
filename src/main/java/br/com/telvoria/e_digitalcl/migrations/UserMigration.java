/*
 * Realm migration for the User schema. It adds the id primary key and the password and preference
 * fields when they are absent, whatever the old and new version numbers are.
 */
package br.com.telvoria.e_digitalcl.migrations;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

public class UserMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmObjectSchema user = realm.getSchema().get("User");

        // Each field is checked first, so running the migration on a schema that already has a
        // field leaves that field as it is.
        if (!user.hasField("id")) {
            user.addField("id", int.class, FieldAttribute.PRIMARY_KEY);
        }
        if (!user.hasField("password")) {
            user.addField("password", String.class);
        }
        if (!user.hasField("preference")) {
            user.addField("preference", String.class);
        }
    }
}

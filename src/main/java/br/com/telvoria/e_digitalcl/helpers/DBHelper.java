/*
 * Sets up the Realm database once, with schema version 2 and UserMigration as the default
 * configuration, and wraps writes in transactions with an optional callback.
 */
package br.com.telvoria.e_digitalcl.helpers;

import br.com.telvoria.e_digitalcl.migrations.UserMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import javax.annotation.Nullable;

public class DBHelper {
    public static RealmConfiguration realmConfig;

    public static int getNextID(Class model) {
        Realm realm = getRealm();
        RealmQuery query = realm.where(model);
        // With no rows the id is 1; otherwise it is the largest existing id plus one, so ids 1, 2
        // and 4 give 5.
        int nextID = query.findFirst() == null ? 1 : query.max("id").intValue() + 1;

        realm.close();
        return nextID;
    }

    public static Realm getRealm() {
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(2)
                    .migration(new UserMigration())
                    .build();

            Realm.setDefaultConfiguration(realmConfig);
        }

        return Realm.getDefaultInstance();
    }

    public static void createOrUpdate(Runnable runnable) {
        createOrUpdate(runnable, null);
    }

    /**
     * The callback runs only after a successful commit; if the runnable throws, the transaction is
     * rolled back and the callback is skipped. Realm calls the runnable makes on this same thread
     * act inside this transaction.
     */
    public static void createOrUpdate(Runnable runnable, @Nullable Runnable callback) {
        Realm realm = DBHelper.getRealm();
        try {
            realm.beginTransaction();
            runnable.run();
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            ex.printStackTrace();

            return;
        } finally {
            realm.close();
        }

        if (callback != null) {
            callback.run();
        }
    }
}

/*
 * Stand-in for Realm Java's RealmResults (see Realm): the objects that a query found.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(List<E> objects) {
        super(objects);
    }

    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        Realm.delete(this);
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}

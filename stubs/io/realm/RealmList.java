// Stand-in for Realm's RealmList (Realm's native library cannot load on a desktop JVM): a plain list
// of linked objects, queryable and deletable from the in-memory store.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** A query over the list's elements at the time the results are read. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> this);
    }

    /** Deletes the elements from the store and empties the list. */
    public void deleteAllFromRealm() {
        synchronized (Store.LOCK) {
            Store.delete(new ArrayList<>(this));
            clear();
        }
    }
}

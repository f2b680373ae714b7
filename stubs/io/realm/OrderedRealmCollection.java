// Stand-in for Realm's OrderedRealmCollection (Realm's native library cannot load on a desktop JVM):
// the list type RealmRecyclerViewAdapter shows.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}

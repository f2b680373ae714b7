// Stand-in for Realm's RealmObject (Realm's native library cannot load on a desktop JVM): a model base
// class and the change listeners on one stored object.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** Calls the listener, on this thread's looper, after each commit that changed the object. */
    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) {
        Store.watch(object, listener, () -> Store.state(object, true), () -> listener.onChange(object), false);
    }

    public static <E extends RealmModel> void removeAllChangeListeners(E object) {
        Store.unwatch(object, null);
    }
}

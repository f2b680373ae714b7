// Stand-in for Realm's RealmChangeListener (Realm's native library cannot load on a desktop JVM).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}

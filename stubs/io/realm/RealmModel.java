// Stand-in for Realm's RealmModel (Realm's native library cannot load on a desktop JVM): marks the
// classes the in-memory store keeps.
package io.realm;

public interface RealmModel {
}

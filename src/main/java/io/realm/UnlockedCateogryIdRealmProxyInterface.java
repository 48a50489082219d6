/*
 * Exposes just one read-only int id, with no setter of any kind.
 */
package io.realm;

public interface UnlockedCateogryIdRealmProxyInterface {
    public int realmGet$id();
}

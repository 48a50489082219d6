/*
 * Declares accessors for a song's play count and correcness within a category, keyed by a long
 * song id. The int primary key has only a getter, so it cannot be set here.
 */
package io.realm;

public interface SongPlayCountRealmProxyInterface {
    public int realmGet$primaryKey();
    public long realmGet$songId();
    public void realmSet$songId(long value);
    public int realmGet$categoryId();
    public void realmSet$categoryId(int value);
    public int realmGet$playCount();
    public void realmSet$playCount(int value);
    public int realmGet$correcness();
    public void realmSet$correcness(int value);
}

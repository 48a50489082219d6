/*
 * Declares getter and setter pairs for a player's name, picture URL, update time and active flag.
 * The long id has only a getter, so it stays fixed through this interface.
 */
package io.realm;

public interface PlayerRealmProxyInterface {
    public long realmGet$id();
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$pictureUrl();
    public void realmSet$pictureUrl(String value);
    public long realmGet$updateTime();
    public void realmSet$updateTime(long value);
    public boolean realmGet$isActiveGtsUser();
    public void realmSet$isActiveGtsUser(boolean value);
}

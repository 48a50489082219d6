/*
 * Declares getter and setter pairs for a category id, a level and a linked Player object. The
 * primary key has only a getter, so it cannot be changed through this interface.
 */
package io.realm;

import guess.song.music.pop.quiz.db.realm.objects.Player;

public interface PlayerLevelRealmProxyInterface {
    public int realmGet$primaryKey();
    public int realmGet$categoryId();
    public void realmSet$categoryId(int value);
    public int realmGet$level();
    public void realmSet$level(int value);
    public Player realmGet$player();
    public void realmSet$player(Player value);
}

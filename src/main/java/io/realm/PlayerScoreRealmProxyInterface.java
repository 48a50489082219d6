/*
 * Mirrors the level accessor shape for a score. It pairs a category id and an int score with a
 * linked Player, and the primary key is read-only.
 */
package io.realm;

import guess.song.music.pop.quiz.db.realm.objects.Player;

public interface PlayerScoreRealmProxyInterface {
    public int realmGet$primaryKey();
    public int realmGet$categoryId();
    public void realmSet$categoryId(int value);
    public int realmGet$score();
    public void realmSet$score(int value);
    public Player realmGet$player();
    public void realmSet$player(Player value);
}

/*
 * Lists the three game modes: single player, online multiplayer and multiplayer.
 */
package guess.song.music.pop.quiz.activities;

public enum GameMode {

    SINGLE_PLAYER, ONLINE_MULTIPLAYER, MULTIPLAYER;

 }

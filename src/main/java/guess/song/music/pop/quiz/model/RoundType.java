package guess.song.music.pop.quiz.model;

/**
 * Defines whether the game in singleplayer or multiplayer mode
 */
public enum RoundType {

    /**
     * Reordering these constants changes their ordinal() values.
     */
    SINGLEPLAYER, MULTIPLAYER;
}

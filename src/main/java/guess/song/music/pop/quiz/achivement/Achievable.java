/*
 * Contract for an achievement that checks game state and reports whether it is unlocked.
 */
package guess.song.music.pop.quiz.achivement;

import guess.song.music.pop.quiz.game.GameState;

@SuppressWarnings("unused")
public interface Achievable {
    boolean tryUnlock(GameState gameState, AchievementManager manager);

    boolean isUnlocked();
}

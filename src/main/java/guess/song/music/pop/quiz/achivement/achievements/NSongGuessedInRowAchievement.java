/*
 * Achievement that unlocks when the last round's count of songs guessed in a row reaches
 * songsToGuessInRow.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

public abstract class NSongGuessedInRowAchievement extends GoogleBasedAchievement {

    int songsToGuessInRow;

    @Override
    public boolean tryUnlock(GameState state, AchievementManager achievementManager) {
        // Only the last round is checked, so a weaker later round clears the flag. Six in a row
        // meets Unerring's 6 but not PerfectRound's 7.
        isUnlcked = state.getSongGuessedInRowInLastRound() >= songsToGuessInRow;
        return isUnlcked;
    }

    @Override
    public boolean isUnlocked() {
        return isUnlcked;
    }
}

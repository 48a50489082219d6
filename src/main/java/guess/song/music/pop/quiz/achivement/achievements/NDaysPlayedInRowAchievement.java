/*
 * Achievement unlocked by a streak of consecutive days with app starts, which is reread from
 * GameState on every tryUnlock.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

public abstract class NDaysPlayedInRowAchievement extends GoogleBasedAchievement {
    int daysToPlayInRow;


    @Override
    public boolean tryUnlock(GameState state, AchievementManager achievementManager) {
        // The flag is recomputed on each call, so a broken streak turns it off again.
        isUnlcked = true;
        int days = state.getNoOfDaysOfAppStartsInRow();
        // The threshold is one less than daysToPlayInRow. With 3 required, a streak count of 2
        // unlocks and 1 does not.
        if (days < daysToPlayInRow - 1)
            isUnlcked = false;
        return isUnlcked;
    }

    @Override
    public boolean isUnlocked() {
        return isUnlcked;
    }
}

/*
 * Incremental achievement that tracks how many categories are unlocked. getSteps notices a newer
 * unlock timestamp, copies the unlocked-category count into currentSteps and reports one step.
 * tryUnlock only compares currentSteps with maxValue, so progress appears only after getSteps has
 * run.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

public abstract class NCategoriesUnlockedAchievement extends GoogleBasedIncrementalAchievemnt {
    /**
     * Holds the last unlock time seen, and starting at 0 lets the first positive timestamp count.
     */
    protected long lastCategoryUnlockTime = 0;

    @Override
    public int getSteps(GameState state) {
        if (state.getLastCategoryUnlockTime() > lastCategoryUnlockTime) {
            lastCategoryUnlockTime = state.getLastCategoryUnlockTime();
            // Sets the absolute count instead of adding to it. For example, 3 unlocked categories
            // give currentSteps 3 no matter how often events arrive.
            currentSteps = state.getUnlockedCategories().size();
            return 1;
        }
        return 0;
    }

    @Override
    public boolean tryUnlock(GameState state, AchievementManager achievementManager) {
        isUnlcked = (getCurrentSteps() >= maxValue);
        return isUnlcked;
    }

    @Override
    public boolean isUnlocked() {
        return (isUnlcked);
    }
}

/*
 * Incremental achievement that tracks multiplayer games played. getSteps notices a newer
 * multiplayer game timestamp, copies the games-played total into currentSteps and reports one
 * step. tryUnlock compares that total with maxValue, so it depends on getSteps having run first.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

public abstract class NMultiplayerGamesPlayedAchievement extends GoogleBasedIncrementalAchievemnt {
    /**
     * Holds the last game time seen, and starting at 0 lets the first positive timestamp count.
     */
    protected long lastMultiplayerGameTime = 0;

    @Override
    public int getSteps(GameState state) {
        if (state.getLastMultiplayerGameTime() > lastMultiplayerGameTime) {
            lastMultiplayerGameTime = state.getLastMultiplayerGameTime();
            // Copies the total instead of adding to it. For example, with 5 games played
            // SocialFighter's target of 5 is met.
            currentSteps = state.getMultiplayerGamesPlayed();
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

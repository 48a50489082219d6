/*
 * Incremental achievement that counts songs guessed across all rounds. Both methods read the last
 * round-finished timestamp but keep separate markers. getSteps reports a round's count once, and
 * tryUnlock adds it to currentSteps once, whichever of the two is called first.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

public abstract class NSongGuessedAchievement extends GoogleBasedIncrementalAchievemnt {

    /**
     * Marker for getSteps, so only a round with a newer timestamp is reported.
     */
    protected long lastEventHandledTime = 0;

    /**
     * A marker separate from getSteps, so reporting a round does not stop tryUnlock from counting
     * that round.
     */
    private long lastRoundCountedTime = 0;

    @Override
    public int getSteps(GameState state) {
        if (state.getLastRoundFinishedEventHandled() > lastEventHandledTime) {
            lastEventHandledTime = state.getLastRoundFinishedEventHandled();
            // Four songs guessed in the round give 4 steps, and a second call for the same round
            // gives 0.
            return state.getSongGuessedInLastRound();
        }
        return 0;
    }

    @Override
    public boolean tryUnlock(GameState state, AchievementManager achievementManager) {
        // Adds the last round's count to the running total once per round, then compares the total
        // with maxValue.
        if (state.getLastRoundFinishedEventHandled() > lastRoundCountedTime) {
            lastRoundCountedTime = state.getLastRoundFinishedEventHandled();
            setCurrentSteps(getCurrentSteps() + state.getSongGuessedInLastRound());
        }
        // For MusicMasterCandidate's target of 5, rounds of 3 and then 2 bring the total to 5 and
        // unlock it.
        isUnlcked = (getCurrentSteps() >= maxValue);
        return isUnlcked;
    }

    @Override
    public boolean isUnlocked() {
        return (isUnlcked);
    }

}

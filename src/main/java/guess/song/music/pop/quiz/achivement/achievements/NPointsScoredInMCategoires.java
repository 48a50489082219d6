/*
 * Achievement that unlocks when enough categories in the state's points map reach a points
 * threshold, with the threshold and category count set by subclasses.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.AchievementManager;
import guess.song.music.pop.quiz.game.GameState;

import java.util.Map;

public abstract class NPointsScoredInMCategoires extends GoogleBasedAchievement {

    int pointsToScore;
    int noOfCategories;

    @Override
    public boolean tryUnlock(GameState state, AchievementManager achievementManager) {
        Map<String, Integer> resultsForCategories = state.getPointsInCategories();
        int howMany = 0;
        // Counts categories at or above pointsToScore and stops as soon as noOfCategories is
        // reached. With 250 and 5, four qualifying categories leave it locked.
        for (Map.Entry<String, Integer> entry : resultsForCategories.entrySet()) {
            if (entry.getValue() >= pointsToScore) {
                howMany++;
                if (howMany >= noOfCategories) {
                    isUnlcked = true;
                    break;
                }
            }
        }
        // The flag is only ever set to true in this method, so once unlocked it stays unlocked on
        // later calls.
        return isUnlcked;
    }

    @Override
    public boolean isUnlocked() {
        return isUnlcked;
    }
}

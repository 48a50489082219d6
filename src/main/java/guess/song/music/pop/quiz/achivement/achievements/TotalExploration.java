/*
 * Singleton incremental achievement that unlocks once the number of unlocked categories reaches
 * five.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class TotalExploration extends NCategoriesUnlockedAchievement {

    public static final TotalExploration INSTANCE = new TotalExploration();

    private TotalExploration() {
        this.maxValue = 5;
    }
}

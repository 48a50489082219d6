/*
 * Singleton incremental achievement that unlocks once the running total of guessed songs reaches
 * 100.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class ImpressiveFan extends NSongGuessedAchievement {

    public static final ImpressiveFan INSTANCE = new ImpressiveFan();

    private ImpressiveFan() {
        this.maxValue = 100;
    }
}

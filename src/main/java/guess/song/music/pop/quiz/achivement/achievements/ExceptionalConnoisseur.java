/*
 * Singleton incremental achievement that unlocks once the running total of guessed songs reaches
 * 500.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class ExceptionalConnoisseur extends NSongGuessedAchievement {
    public static final ExceptionalConnoisseur INSTANCE = new ExceptionalConnoisseur();

    private ExceptionalConnoisseur() {
        this.maxValue = 500;
    }
}

/*
 * Singleton achievement that unlocks when the last round had six songs guessed in a row.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class Unerring extends NSongGuessedInRowAchievement {
    public static final Unerring INSTANCE = new Unerring();

    private Unerring() {
        this.songsToGuessInRow = 6;
    }
}

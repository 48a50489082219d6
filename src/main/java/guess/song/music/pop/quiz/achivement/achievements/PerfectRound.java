/*
 * Singleton achievement that unlocks when the last round had seven songs guessed in a row.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class PerfectRound extends NSongGuessedInRowAchievement {
    public static final PerfectRound INSTANCE = new PerfectRound();

    private PerfectRound() {
        this.songsToGuessInRow = 7;
    }
}

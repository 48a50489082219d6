/*
 * Singleton achievement that unlocks when the last round had at least five songs guessed in a row.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class Blameless extends NSongGuessedInRowAchievement {

    public static final Blameless INSTANCE = new Blameless();

    private Blameless() {
        this.songsToGuessInRow = 5;
    }
}

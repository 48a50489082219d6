/*
 * Singleton achievement that unlocks once at least five categories each hold 250 or more points.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class GenreExplorer extends NPointsScoredInMCategoires {
    public static final GenreExplorer INSTANCE = new GenreExplorer();

    private GenreExplorer() {
        this.pointsToScore = 250;
        this.noOfCategories = 5;
    }
}

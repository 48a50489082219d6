/*
 * Singleton achievement that unlocks once at least ten categories each hold 1500 or more points.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class MusicExpert extends NPointsScoredInMCategoires {

    public static final MusicExpert INSTANCE = new MusicExpert();

    private MusicExpert() {
        this.pointsToScore = 1500;
        this.noOfCategories = 10;
    }
}

/*
 * Singleton achievement for a streak of days with app starts, needing daysToPlayInRow of three.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class HardBitten extends NDaysPlayedInRowAchievement {

    public final static HardBitten INSTANCE = new HardBitten();

    private HardBitten() {
        this.daysToPlayInRow = 3;
    }


}

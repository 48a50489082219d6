/*
 * Singleton achievement for a streak of days with app starts, needing daysToPlayInRow of ten.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class Imperishable extends NDaysPlayedInRowAchievement {

    public static final Imperishable INSTANCE = new Imperishable();

    private Imperishable() {
        this.daysToPlayInRow = 10;
    }


}

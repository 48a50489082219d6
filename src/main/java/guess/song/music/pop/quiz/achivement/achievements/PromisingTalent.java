/*
 * Singleton incremental achievement that unlocks once the running total of guessed songs reaches
 * 50.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class PromisingTalent extends NSongGuessedAchievement {

    public static final PromisingTalent INSTANCE = new PromisingTalent();

    private PromisingTalent() {
        this.maxValue = 50;
    }


}

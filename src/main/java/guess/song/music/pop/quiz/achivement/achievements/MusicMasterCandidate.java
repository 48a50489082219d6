/*
 * Singleton incremental achievement that unlocks at five guessed songs in total, and
 * FakeMusicMasterCandidate reuses this target.
 */
package guess.song.music.pop.quiz.achivement.achievements;

public class MusicMasterCandidate extends NSongGuessedAchievement {

    public static final MusicMasterCandidate INSTANCE = new MusicMasterCandidate();

    private MusicMasterCandidate() {
        this.maxValue = 5;
    }
}

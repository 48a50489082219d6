/*
 * Singleton incremental achievement whose target is copied from MusicMasterCandidate and whose
 * step report is always that whole target.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.game.GameState;

public class FakeMusicMasterCandidate extends NSongGuessedAchievement {
    public static final FakeMusicMasterCandidate INSTANCE = new FakeMusicMasterCandidate();


    private FakeMusicMasterCandidate() {
        // Reading MusicMasterCandidate.INSTANCE here initializes that class first, so this target
        // is 5.
        this.maxValue = MusicMasterCandidate.INSTANCE.getTotalSteps();
    }

    @Override
    public int getSteps(GameState state) {
        return maxValue;
    }
}

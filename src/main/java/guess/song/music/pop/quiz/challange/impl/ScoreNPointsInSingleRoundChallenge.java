/*
 * Completed by one round scoring at least the target, 400 points for level 1.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class ScoreNPointsInSingleRoundChallenge extends AbstractChallenge {

    public ScoreNPointsInSingleRoundChallenge(final int totalSteps) {
        super();
        this.totalSteps = totalSteps;
        isSingleRound = true;
    }


    @Override
    public void updateSteps(final RoundFinishedEvent event) {
        increaseUpdatesCount();
        // Steps are overwritten, not added: 300 then 450 unlocks on the second round, while 300
        // then 300 never does.
        currentSteps = event.getPointsInLastRound();
    }

    @Override
    public String getDescription(final Context context) {
        return context.getResources().getString(R.string.challenge_score_n_points_in_single_round, totalSteps);
    }
}

/*
 * Challenge whose progress is the running sum of points from finished rounds; the target total is
 * set at construction and shown in the localized description.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class ScoreNPointsTotalChallenge extends AbstractChallenge {

    public ScoreNPointsTotalChallenge(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();
        // Adds the round's points as reported, so rounds of 3 and 5 points give 8.
        currentSteps += event.getPointsInLastRound();
    }

    @Override
    public String getDescription(Context context) {
        return context.getResources().getString(R.string.challenge_score_n_points_total, totalSteps);
    }
}

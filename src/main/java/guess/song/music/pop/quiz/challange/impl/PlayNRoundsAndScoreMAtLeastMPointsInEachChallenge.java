/*
 * Counts rounds that each score at least a point threshold, unlocking after the required number of
 * such rounds.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge extends AbstractChallenge {

    final int pointsToScore;

    public PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge(final int totalSteps, final int pointsToScore) {
        super();
        this.totalSteps = totalSteps;
        this.pointsToScore = pointsToScore;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();
        // Lower-scoring rounds add nothing and do not reset the count; with 3 rounds of 1400
        // points, scores 1500, 900, 1400 and 2000 unlock on the fourth.
        if (event.getPointsInLastRound() >= pointsToScore) {
            currentSteps++;
        }
    }

    @Override
    public String getDescription(Context context) {
        return context.getResources().getString(R.string.challenge_play_n_nounds_and_score_at_least_m_points_in_each, pointsToScore, totalSteps);
    }

    @Override
    public String getGADesc() {
        // The label includes both targets.
        return PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge.class.getSimpleName() + "(rounds:" + totalSteps + ", pointsToScore:" + pointsToScore + ")";
    }
}

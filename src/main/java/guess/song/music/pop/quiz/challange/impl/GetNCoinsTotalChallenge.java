/*
 * Accumulates coins earned across rounds until the total reaches the target, such as 45 for level
 * 2.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class GetNCoinsTotalChallenge extends AbstractChallenge {

    public GetNCoinsTotalChallenge(final int totalSteps) {
        this.totalSteps = totalSteps;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();
        // Steps are coins, so a 20-coin round followed by a 30-coin round unlocks a 45 target.
        currentSteps += event.getCoinsGainedInLastRound();
    }

    @Override
    public String getDescription(final Context context) {
        return context.getResources().getString(R.string.challenge_get_n_coins_total, totalSteps);
    }
}

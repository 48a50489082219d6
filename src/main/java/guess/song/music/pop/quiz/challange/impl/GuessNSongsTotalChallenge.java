/*
 * Adds up songs guessed across rounds until the total reaches the target.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class GuessNSongsTotalChallenge extends AbstractChallenge {

    public GuessNSongsTotalChallenge(final int totalSteps) {
        super();
        this.totalSteps = totalSteps;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();
        // With target 8, rounds of 5 and 3 guesses unlock it on the second round.
        this.currentSteps += event.getSongGuessedInRound();
    }

    @Override
    public String getDescription(Context context) {
        return context.getResources().getString(R.string.challenge_guess_n_songs_total, totalSteps);
    }
}

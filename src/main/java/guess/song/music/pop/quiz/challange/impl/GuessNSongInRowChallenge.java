/*
 * One-step challenge completed by a single round whose in-row guess count reaches the target.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class GuessNSongInRowChallenge extends AbstractChallenge {

    private final int songsToGuessInRow;

    public GuessNSongInRowChallenge(final int songsToGuessInRow) {
        super();
        totalSteps = 1;
        this.songsToGuessInRow = songsToGuessInRow;
        isSingleRound = true;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();
        // A round with 4 in a row against a target of 4 sets the single step and unlocks; lower
        // counts leave steps unchanged.
        if (event.getSongGuessedInRowInRound() >= songsToGuessInRow) {
            currentSteps = 1;
        }
    }

    @Override
    public String getDescription(final Context context) {
        return context.getResources().getString(R.string.challenge_guess_n_guess_in_row, songsToGuessInRow);
    }
}

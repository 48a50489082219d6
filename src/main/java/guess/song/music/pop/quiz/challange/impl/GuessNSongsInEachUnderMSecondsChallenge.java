/*
 * One-step challenge completed in a round where enough correct answers each came in under a time
 * limit.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import cyrotro.song.music.pop.quiz.R;

public class GuessNSongsInEachUnderMSecondsChallenge extends AbstractChallenge {

    final float maxAvgTime;
    final int songsToGuess;

    public GuessNSongsInEachUnderMSecondsChallenge(final int songsToGuess, final float maxAvgTimeSeconds) {
        super();
        totalSteps = 1;
        // The limit is stored in milliseconds: 3f seconds becomes 3000f.
        this.maxAvgTime = maxAvgTimeSeconds * 1000f;
        this.songsToGuess = songsToGuess;
        isSingleRound = true;
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        increaseUpdatesCount();

        int countSongsInGivenTime = 0;
        for (final Float answerTime : event.getCorrectSongsAnswerTime()) {
            // Strict comparison; with limit 3000 and times 2500, 3100 and 1200, two answers count.
            if(answerTime < maxAvgTime) {
                countSongsInGivenTime++;
            }
        }

        if(countSongsInGivenTime>=songsToGuess)
            currentSteps = 1;
    }


    @Override
    public String getDescription(Context context) {
        // Converts the limit back to seconds for the description.
        return context.getResources().getString(R.string.challenge_guess_n_songs_under_m_seconds, songsToGuess, maxAvgTime/1000f);
    }

    @Override
    public String getGADesc() {
        // The label uses the millisecond limit, for example timeUnder3000.0.
        return GuessNSongsInEachUnderMSecondsChallenge.class.getSimpleName() + "(timeUnder" + maxAvgTime + ", songsToGuess:" + songsToGuess + ")";
    }
}

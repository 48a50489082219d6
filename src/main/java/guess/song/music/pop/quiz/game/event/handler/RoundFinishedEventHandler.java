/*
 * Folds a finished round into GameState: replaces the total, adds round points to the category's
 * sum, adds guessed songs, records last-round figures and counts the game, plus the multiplayer
 * counter and time when the type is MULTI_PLYER.
 */
package guess.song.music.pop.quiz.game.event.handler;

import android.util.Log;

import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import java.util.Date;
import java.util.Observable;

public class RoundFinishedEventHandler extends GameEventHandler {

    public RoundFinishedEventHandler(GameState gameState) {
        super(gameState);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof RoundFinishedEvent) {
            try {
                RoundFinishedEvent event = (RoundFinishedEvent) arg;
                // Replaces the stored total rather than adding to it, since the event carries the
                // overall figure.
                gameState.setPointsTotal(event.getTotalPoints());
                Integer pointsInCategory = gameState.getPointsInCategories().get(event.getCategoryName());
                // A category with no entry starts from 0; for example, 120 round points store 120,
                // and a later round of 80 makes it 200.
                if (pointsInCategory == null) {
                    pointsInCategory = 0;
                }
                pointsInCategory += event.getPointsInLastRound();
                gameState.getPointsInCategories().put(event.getCategoryName(), pointsInCategory);
                gameState.setSongGuessed(gameState.getSongGuessed() + event.getSongGuessedInRound());
                gameState.setSongGuessedInLastRound(event.getSongGuessedInRound());
                gameState.setSongGuessedInRowInLastRound(event.getSongGuessedInRowInRound());
                gameState.incrementPlayedGames();
                if (event.getType() == RoundFinishedEvent.MULTI_PLYER){
                    gameState.incrementPlayedMultiplayerGames();
                    gameState.setLastMultiplayerGameTime(new Date().getTime());
                }
                gameState.setLastRoundFinishedEventHandled(new Date().getTime());
            } catch (Exception e) {
                Log.e("GTS", e.getMessage(), e);
            }
        }
    }
}

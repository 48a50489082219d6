/*
 * Clears the last-round guessed count at each round start, so it reads 0 until
 * RoundFinishedEventHandler stores the new value.
 */
package guess.song.music.pop.quiz.game.event.handler;

import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.game.event.RoundStartedEvent;

import java.util.Observable;

public class RoundStartedEventHandler extends GameEventHandler {

    public RoundStartedEventHandler(GameState gameState) {
        super(gameState);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // The event's type is not consulted, so single and multiplayer rounds reset alike.
        if (arg instanceof RoundStartedEvent) {
            gameState.setSongGuessedInLastRound(0);
        }
    }
}

/*
 * Common base for java.util.Observer handlers, each of which updates the GameState passed to its
 * constructor.
 */
package guess.song.music.pop.quiz.game.event.handler;

import guess.song.music.pop.quiz.game.GameState;

import java.util.Observer;

public abstract class GameEventHandler implements Observer {

    final GameState gameState;

    public GameEventHandler(GameState gameState) {
        this.gameState = gameState;
    }
}

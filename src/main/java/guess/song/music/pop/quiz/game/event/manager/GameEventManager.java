/*
 * Keeps one process-wide Observable that passes game events to four handlers registered on first
 * use, all sharing the same GameState. Events are delivered on the Executor the caller supplies.
 * The state is saved only after every observer has seen the event or events.
 */
package guess.song.music.pop.quiz.game.event.manager;

import android.content.Context;

import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.game.event.handler.AppStartEventHandler;
import guess.song.music.pop.quiz.game.event.handler.CategoryUnlockedEventHandler;
import guess.song.music.pop.quiz.game.event.handler.RoundFinishedEventHandler;
import guess.song.music.pop.quiz.game.event.handler.RoundStartedEventHandler;

import java.util.Observable;
import java.util.concurrent.Executor;

public class GameEventManager extends Observable {

  private static GameEventManager INSTANCE;
  GameState gameState;
  Context context;

  private GameEventManager() {
  }

  public static GameEventManager getInstance(Context context) {
    // Only the application context is stored, so the singleton does not keep an Activity alive.
    // Later calls return the existing instance and do not use their context.
    context = context.getApplicationContext();
    if (INSTANCE == null) {
      INSTANCE = new GameEventManager();
      INSTANCE.context = context;
      INSTANCE.gameState = GameState.getInstance(context);
      INSTANCE.addObserver(new AppStartEventHandler(INSTANCE.gameState, context));
      INSTANCE.addObserver(new RoundFinishedEventHandler(INSTANCE.gameState));
      INSTANCE.addObserver(new RoundStartedEventHandler(INSTANCE.gameState));
      INSTANCE.addObserver(new CategoryUnlockedEventHandler(INSTANCE.gameState));
    }

    return INSTANCE;
  }

  public void notifyObserversAndSaveGameState(Executor executor, final Object gameEvent) {
    executor.execute(new Runnable() {
      public void run() {
        setChanged();
        notifyObservers(gameEvent);
        gameState.save();
      }
    });
  }

  /**
   * A call with one event binds to the overload above, because Java tries varargs overloads last.
   * Here the events are delivered in array order and the state is saved once at the end.
   */
  public void notifyObserversAndSaveGameState(Executor executor, final Object... gameEvents) {
    executor.execute(new Runnable() {
      public void run() {
        for (Object gameEvent : gameEvents) {
          // Observable notifies only when its changed flag is set and clears the flag after
          // notifying, so it must be set again before each event.
          setChanged();
          notifyObservers(gameEvent);
        }
        gameState.save();
      }
    });
  }

}

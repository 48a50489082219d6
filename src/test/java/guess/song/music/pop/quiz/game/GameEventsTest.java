/*
 * Checks that GameEventManager, fed finished rounds, adds their points to the category in
 * GameState and counts each round as a game, multiplayer ones also as multiplayer games.
 */
package guess.song.music.pop.quiz.game;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;


import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;
import guess.song.music.pop.quiz.game.event.manager.GameEventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameEventsTest {

    @Test
    public void finishedRoundsAddUpPerCategoryAndCountMultiplayerGames() {
        Context context = RuntimeEnvironment.getApplication();
        GameEventManager manager = GameEventManager.getInstance(context);
        GameState state = GameState.getInstance(context);
        // Counts are compared as deltas from here because GameState is a shared instance.
        long gamesBefore = state.getGamesPlayed();
        int multiBefore = state.getMultiplayerGamesPlayed();

        RoundFinishedEvent first = new RoundFinishedEvent(RoundFinishedEvent.SINGLE_PLAYER);
        first.setCategoryName("Rock");
        first.setPointsInLastRound(300);
        RoundFinishedEvent second = new RoundFinishedEvent(RoundFinishedEvent.MULTI_PLYER);
        second.setCategoryName("Rock");
        second.setPointsInLastRound(200);
        // Runnable::run makes any task the manager hands to this argument run at once on the test
        // thread, so state is saved before the checks.
        manager.notifyObserversAndSaveGameState(Runnable::run, first, second);

        // 300 + 200 = 500: both rounds go to Rock whatever their mode.
        assertEquals(Integer.valueOf(500), state.getPointsInCategories().get("Rock"));
        assertEquals(gamesBefore + 2, state.getGamesPlayed());
        assertEquals(multiBefore + 1, state.getMultiplayerGamesPlayed());
    }
}

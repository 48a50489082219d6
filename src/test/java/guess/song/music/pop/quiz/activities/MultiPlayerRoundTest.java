/*
 * Robolectric tests of a two-player round on one device, entered the way a user reaches it. Setup
 * starts the categories screen in multiplayer mode and posts a category click on the shared event
 * bus. It checks that the next started activity is the multiplayer screen, then builds that screen
 * from the recorded intent. Each test drives the round by polling with waitUntil, which mixes
 * short real sleeps with advancing the paused main looper. tapUntilScored presses one player's
 * answer buttons, and text reads the score views of each player's fragment. Teardown stops and
 * destroys both controllers.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldazo.mobile.tools.event.bus.EventBus;

import guess.song.music.pop.quiz.events.CategoryClickedEvent;
import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.service.CategoryServiceNew;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import cyrotro.song.music.pop.quiz.R;

/**
 * Two players on one device: the categories screen in multiplayer mode opens the round, both
 * players hear the bundled clips and tap their own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerRoundTest {

    /**
     * Kept as a field so that teardown can destroy the categories screen as well as the round.
     */
    private ActivityController<CategoriesActivity> categoriesController;
    private ActivityController<MultiPlayerActivity> controller;
    private MultiPlayerActivity round;

    @Before
    public void openRoundFromCategories() throws Exception {
        // Frames (the spinning vinyl) follow the clock the test advances.
        ShadowChoreographer.setPaused(true);
        // The host's part: every bundled clip plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent categoriesIntent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        // The mode travels as the enum's name string, not as the enum itself.
        categoriesIntent.putExtra("game_mode", GameMode.MULTIPLAYER.name());
        categoriesController = Robolectric.buildActivity(CategoriesActivity.class, categoriesIntent).setup();
        CategoriesActivity categories = categoriesController.get();
        // Runs the work the categories screen posted during setup before the click event arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // runBlocking calls the suspend function from Java and blocks until the list is ready;
        // element 0 becomes the clicked category.
        List<Category> startCategories = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> CategoryServiceNew.INSTANCE.getAllCategories(continuation));
        // What the list's play button posts for the free category "Pop Hits".
        EventBus.INSTANCE.post(new CategoryClickedEvent(startCategories.get(0)));
        // Robolectric only records the started intent and runs no activity for it, so the test
        // builds the round itself from this intent.
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals(MultiPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Stopping the categories screen first matches the lifecycle of one screen covering
        // another.
        categoriesController.pause().stop();
        controller = Robolectric.buildActivity(MultiPlayerActivity.class, next).setup();
        round = controller.get();
    }

    @After
    public void leaveRound() {
        // Stopped, the screen leaves the shared event bus.
        controller.pause().stop().destroy();
        categoriesController.destroy();
    }

    @Test
    public void rightAnswerScoresForTapperWrongForOpponentAndWinnerIsShown() throws Exception {
        tapUntilScored(1, true);   // player 1 right: 1 - 0
        tapUntilScored(2, true);   // player 2 right: 1 - 1
        tapUntilScored(2, false);  // player 2 wrong, player 1 scores: 2 - 1
        // Player 1's cloud also shows the opponent's points, so that field must match player 2's
        // own score.
        assertEquals("2", text(R.id.points_cloud_fragment_player_1, R.id.points));
        assertEquals("1", text(R.id.points_cloud_fragment_player_1, R.id.opponent_points));
        assertEquals("1", text(R.id.points_cloud_fragment_player_2, R.id.points));

        // Nobody answers the other songs: each ends on its own.
        waitUntil(() -> round.findViewById(R.id.play_again_button_multiplayer).getVisibility() == View.VISIBLE, 40000);
        // Player 1 leads 2 to 1, so player 1 gets the win text and player 2 the loose text.
        assertEquals(round.getString(R.string.win), ((TextView) round.findViewById(R.id.player_1_text_result)).getText().toString());
        assertEquals(round.getString(R.string.loose), ((TextView) round.findViewById(R.id.player_2_text_result)).getText().toString());
    }

    @Test
    public void roundEndsInDrawCountedOnceThenPlayAgainAndBackToCategories() throws Exception {
        // Setting a known total lets the test check later that a draw adds no points.
        GameState state = GameState.getInstance(round);
        state.setPointsTotal(500);
        int multiplayerGames = state.getMultiplayerGamesPlayed();

        // With no taps, every song has to time out, so this wait is longer than the one in the
        // first test.
        waitUntil(() -> round.findViewById(R.id.goto_categories_multiplayer).getVisibility() == View.VISIBLE, 60000);
        assertEquals(round.getString(R.string.draw), ((TextView) round.findViewById(R.id.player_1_text_result)).getText().toString());
        assertEquals(round.getString(R.string.draw), ((TextView) round.findViewById(R.id.player_2_text_result)).getText().toString());
        waitUntil(() -> state.getMultiplayerGamesPlayed() > multiplayerGames, 5000);
        // The counter changes off the main thread; this extra pause gives a second increment time
        // to happen, so the exact check below would catch a round counted twice.
        Thread.sleep(300);
        assertEquals(multiplayerGames + 1, state.getMultiplayerGamesPlayed());
        assertEquals(500, state.getPointsTotal());

        // Play again restarts with the same category (id 1) and finishes this screen.
        round.findViewById(R.id.play_again_button_multiplayer).performClick();
        Intent again = shadowOf(round).getNextStartedActivity();
        assertEquals(1, ((Category) again.getSerializableExtra("category")).getId());
        assertTrue(round.isFinishing());

        round.findViewById(R.id.goto_categories_multiplayer).performClick();
        Intent categories = shadowOf(round).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // The mode goes back with the intent, so the categories screen reopens in multiplayer
        // mode.
        assertEquals(GameMode.MULTIPLAYER.name(), categories.getStringExtra("game_mode"));
    }

    /** The player taps the right (or a wrong) answer on their own buttons until the song counts. */
    private void tapUntilScored(int player, boolean right) throws Exception {
        int fragmentId = player == 1 ? R.id.round_fragment_answer_buttons_player_1 : R.id.round_fragment_answer_buttons_player_2;
        // Both scores joined into one string; a change in either player's score ends the wait, for
        // example "10" becoming "11".
        String before = text(R.id.points_cloud_fragment_player_1, R.id.points) + text(R.id.points_cloud_fragment_player_2, R.id.points);
        int[] buttons = {R.id.string_0, R.id.string_1, R.id.string_2, R.id.string_3};
        // The tap is repeated on every poll because buttons may not count until a song is playing.
        // Polling stops once a score moves.
        waitUntil(() -> {
            Song song = round.getSong();
            if (song != null && song.getAnswers() != null) {
                for (int i = 0; i < 4; i++) {
                    // Takes the first answer whose correctness matches the wanted outcome; for a
                    // wrong tap, that is the first incorrect answer.
                    if (song.getAnswers().get(i).isCorrect() == right) {
                        fragmentView(fragmentId).findViewById(buttons[i]).performClick();
                        break;
                    }
                }
            }
            return !before.equals(text(R.id.points_cloud_fragment_player_1, R.id.points) + text(R.id.points_cloud_fragment_player_2, R.id.points));
        }, 20000);
    }

    private View fragmentView(int fragmentId) {
        return round.getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private String text(int fragmentId, int viewId) {
        return ((TextView) fragmentView(fragmentId).findViewById(viewId)).getText().toString();
    }

    /** Songs load and start on the app's own threads; the main looper runs 5x faster than them. */
    private void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline uses the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Each pass advances the looper 50 ms. A 20 s timeout therefore allows at most about
            // 2000 passes, or roughly 100 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

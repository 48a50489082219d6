/*
 * Runs the leaderboards screens and the leaderboard service against the local server under
 * Robolectric: the list of boards, one board's month and all-time tabs, and the sending of a
 * result's score. Each test starts the server, then resolves LeaderboardService from the Koin
 * context. Scores are placed on the server through submit(), rows are read back through
 * shownRows(), and both rely on waitFor. waitFor is public and static and is also used by the
 * other test classes here to poll background work while the main looper keeps running.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldazo.mobile.leaderboards.domain.Player;
import com.veldazo.mobile.leaderboards.service.LeaderboardService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.standalone.StandAloneContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cyrotro.song.music.pop.quiz.R;
import server.StandInServer;

/** The leaderboards against the stand-in server: the list, a board by month and all time, a result's score. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {
    /**
     * The service resolved in setUp; the last test calls it directly.
     */
    private LeaderboardService leaderboards;

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        // Koin resolves the service registered by the app, looked up by type with an empty name.
        leaderboards = StandAloneContext.INSTANCE.getKoin().getKoinContext().resolve(LeaderboardService.class, "");
    }

    @Test
    public void listShowsTheServersLeaderboardsAndARowOpensItsBoard() {
        LeaderboardsListActivity list = Robolectric.buildActivity(LeaderboardsListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.leaderboards);
        // The list is filled once the server answers, so the adapter is polled until it has more
        // than one row.
        waitFor(() -> rows.getAdapter().getCount() > 1);

        List<String> names = new ArrayList<>();
        // listAdapter is read directly so each row's item name can be collected in display order.
        for (int i = 0; i < list.listAdapter.getCount(); i++) names.add(list.listAdapter.getItem(i).getName());
        assertTrue(names.toString(), names.containsAll(List.of("Pop Hits", "Rock Legends", "Summer Special", "Total")));
        // An open special board (no close date) comes before the plain ones.
        assertTrue(names.toString(), names.indexOf("Summer Special") < names.indexOf("Pop Hits"));

        // getView with a null convertView inflates the row whose click handler is tested.
        View row = list.listAdapter.getView(names.indexOf("Pop Hits"), null, rows);
        row.findViewById(R.id.container).performClick();
        // Robolectric records the started intent instead of opening the board, so its extras can
        // be checked.
        Intent board = shadowOf(list).getNextStartedActivity();
        assertEquals(LeaderboardsActivity.class.getName(), board.getComponent().getClassName());
        // A default of -1 makes a missing extra fail, rather than read as board 0.
        assertEquals(1, board.getIntExtra("leaderboard", -1));
        assertEquals("Pop Hits", board.getStringExtra("leaderboardName"));
    }

    @Test
    public void boardShowsSubmittedScoresOfTheMonthThenOfAllTime() {
        // Player 11 is sent as both a monthly and an all-time score, while player 12 is sent only
        // as all-time, so the month tab holds 1 row and the all-time tab holds 2.
        submit("11", "Ann Lee", 900, true);
        submit("11", "Ann Lee", 900, false);
        submit("12", "Bob", 1200, false);

        Intent intent = new Intent().putExtra("leaderboard", 1).putExtra("leaderboardName", "Pop Hits");
        LeaderboardsActivity board = Robolectric.buildActivity(LeaderboardsActivity.class, intent).setup().get();
        assertEquals("Pop Hits", ((TextView) board.findViewById(R.id.top_category_name)).getText().toString());
        // The next-month label reads ALL, so one step forward moves the board to all time.
        assertEquals("ALL", board.textNextMonth.getText().toString());
        assertEquals(List.of("Ann Lee 900"), shownRows(board, 1));

        // Moving forward changes the center label to ALL and reloads the board with all-time
        // scores.
        board.nextDateButton.performClick();
        assertEquals("ALL", board.textCenterMonth.getText().toString());
        // All-time rows are ordered by score, highest first: 1200 then 900.
        assertEquals(List.of("Bob 1200", "Ann Lee 900"), shownRows(board, 2));
    }

    @Test
    public void aResultsScoreIsSentOnlyWhenItIsNotZero() {
        List<Boolean> updated = new CopyOnWriteArrayList<>();
        // Two calls on board 2 for the same player: one with 450 and one with 0; each call reports
        // its outcome through updated.
        leaderboards.updatePlayerScore(2, 450, "21", false, "sstlc", updated::add);
        leaderboards.updatePlayerScore(2, 0, "21", false, "sstlc", updated::add);
        // CopyOnWriteArrayList is used because the callbacks may run on other threads while this
        // thread reads the list.
        waitFor(() -> updated.size() == 2);

        // The zero score completes first and reports false; the 450 score reports true once the
        // server answers.
        assertEquals(List.of(false, true), updated);
        // Exactly one request with score 450 reached the server for board 2 and player 21.
        assertEquals(1, StandInServer.received().stream().filter(r -> r.path.endsWith("/updateScoreIfBetter")
                && "2".equals(r.param("leaderboard")) && "21".equals(r.param("id")) && "450".equals(r.param("score"))).count());
    }

    /** Registers the player and sends a score to the Pop Hits board. */
    public static void submit(String id, String name, int score, boolean monthly) {
        // Resolved here again because this static helper is also called from other classes,
        // outside any setUp.
        LeaderboardService leaderboards = StandAloneContext.INSTANCE.getKoin().getKoinContext().resolve(LeaderboardService.class, "");
        Player player = new Player();
        player.setId(id);
        player.setName(name);
        player.setPictureUrl("");
        List<Boolean> done = new CopyOnWriteArrayList<>();
        // The player is registered before the score is sent; a null callback means the result of
        // the registration is not awaited.
        leaderboards.updateLeaderboardPlayer(player, null);
        leaderboards.updatePlayerScore(1, score, id, monthly, "sstlc", done::add);
        // Waits for exactly one true result; a false result would never match, so the wait would
        // end with a timeout failure.
        waitFor(() -> done.equals(List.of(true)));
    }

    /** "name score" of each row of the all-players tab, once it holds count rows. */
    public static List<String> shownRows(LeaderboardsActivity board, int count) {
        ListView list = board.findViewById(R.id.leaderboards_list_view);
        // The adapter count includes footer views, so they are subtracted before comparing with
        // count.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.leaderboards_friend_name_text_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.leaderboards_score_text_view)).getText());
        }
        return rows;
    }

    /**
     * Polls condition for up to 20 seconds; each pass idles the main looper so results posted from
     * background threads are delivered, then sleeps 50 ms to give worker threads time.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Fails the test with a timeout message instead of waiting forever.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure, so the helper needs no throws
                // clause.
                throw new AssertionError(e);
            }
        }
    }
}

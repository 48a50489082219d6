/*
 * Drives the app end to end as a user would: AppFlow starts the main screen, views are clicked and
 * the next started screen is fetched, and assertions read the resulting views or stored state. A
 * private tap() helper joins each click to the screen it opens, and categories() builds on it to
 * reach the category list that most tests start from. Every test ends with AppFlow.close() in
 * leave(), so the next test starts the app afresh. The last test also seeds the leaderboards
 * server and a logged-in Facebook player before playing, then checks the score on the board.
 */
package guess.song.music.pop.quiz;

import static guess.song.music.pop.quiz.AppFlow.answer;
import static guess.song.music.pop.quiz.AppFlow.row;
import static guess.song.music.pop.quiz.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevik.shop.defaultimpl.ShopActivity;
import com.facebook.AccessToken;
import com.garbevik.facebook.support.android.FacebookSupportService;
import com.garbevik.facebook.support.core.FacebookUser;
import com.veldazo.mobile.leaderboards.domain.Player;
import com.veldazo.mobile.leaderboards.service.LeaderboardService;


import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.standalone.StandAloneContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cyrotro.song.music.pop.quiz.R;
import guess.song.music.pop.quiz.activities.CategoriesActivity;
import guess.song.music.pop.quiz.activities.LeaderboardsActivity;
import guess.song.music.pop.quiz.activities.LeaderboardsListActivity;
import guess.song.music.pop.quiz.activities.LeaderboardsTest;
import guess.song.music.pop.quiz.activities.MainAActivity;
import guess.song.music.pop.quiz.activities.MultiPlayerActivity;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.activities.RoundActivity;
import guess.song.music.pop.quiz.activities.SongDrawVisualizationActivity;
import guess.song.music.pop.quiz.service.CoinsService;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;
import server.StandInServer;

/** The jobs as a user reaches them: from the launcher, through the main screen's buttons and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class FromStartTest {
    /**
     * The Robolectric application context, used to reach the coins service, the package manager,
     * Facebook state and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void leave() {
        AppFlow.close();
    }

    /** Taps the view and starts the screen that the tap started. */
    private static Activity tap(Activity screen, View view) {
        // The click must come first, because follow() looks for the screen that this click
        // started.
        view.performClick();
        // The 5_000 is the limit handed to AppFlow.follow for that screen to appear; the caller
        // casts the result to the type it expects.
        return AppFlow.follow(screen, 5_000).get();
    }

    private static CategoriesActivity categories() {
        MainAActivity main = AppFlow.start().get();
        CategoriesActivity categories = (CategoriesActivity) tap(main, main.findViewById(R.id.play_button));
        // Pauses 600 before returning so the rows that row() searches by name are in place.
        AppFlow.pass(600);
        return categories;
    }

    @Test
    public void playARoundOfTheFreeCategoryAndSeeItsPoints() {
        CategoriesActivity categories = categories();
        // Tapping the row's play button of the unlocked category starts a single-player
        // RoundActivity.
        RoundActivity round = (RoundActivity) tap(categories, row(categories, "Pop Hits").findViewById(R.id.playButton));

        // The bundled clips last 300 ms: answers at 100 ms give 158 points, a wrong one none (level 1: no multiplier).
        boolean[] rightOnes = {true, false, true, true, true};
        // With one wrong answer out of five, four answers score 158 each, so the expected total is
        // 4 × 158 = 632.
        for (boolean right : rightOnes) answer(round, right, 100);
        Activity result = AppFlow.follow(round, 15_000).get();
        TextView points = result.findViewById(R.id.round_points_val);
        // waitFor polls until the result screen's points text reads exactly 632, rather than
        // checking it once.
        assertTrue(waitFor(() -> "632".equals(points.getText().toString())));
    }

    @Test
    public void twoPlayersOpensAMultiplayerRoundOfTheTappedCategory() {
        MainAActivity main = AppFlow.start().get();
        // The multi-player button leads to the same CategoriesActivity, but a row tap then opens
        // MultiPlayerActivity.
        CategoriesActivity categories = (CategoriesActivity) tap(main, main.findViewById(R.id.multi_player_button));
        AppFlow.pass(600);
        Activity round = tap(categories, row(categories, "Pop Hits").findViewById(R.id.playButton));
        assertTrue(round instanceof MultiPlayerActivity);
        // The category travels to the round as a serializable intent extra, and its name must
        // match the row that was tapped.
        assertEquals("Pop Hits", ((Category) round.getIntent().getSerializableExtra("category")).getName());
    }

    @Test
    public void unlockALockedCategoryWithCoinsThenOpenTheShop() {
        CoinsService coins = CoinsServiceCryptographicFactory.getInstance(context);
        // The coins are added before the list opens, so the 300 spent at 110 come from this
        // balance.
        coins.addCoins(300);
        int before = coins.getCoins();
        CategoriesActivity categories = categories();

        row(categories, "Rock Legends").findViewById(R.id.playButton).performClick();
        AppFlow.pass(600);
        assertEquals(before - 300, coins.getCoins());
        // A hidden lockedInfo view shows that the row now counts as unlocked.
        assertEquals(View.GONE, row(categories, "Rock Legends").findViewById(R.id.lockedInfo).getVisibility());

        assertTrue(tap(categories, categories.findViewById(R.id.coins_fragment)) instanceof ShopActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h1000dp") // the bars' upper part stays clear of the 300 px stats band
    public void theSongDrawVisualizationOpensFromAnExplicitIntentAndDrawsItsSimulation() {
        MainAActivity main = AppFlow.start().get();
        Intent intent = new Intent().setClassName(context.getPackageName(), SongDrawVisualizationActivity.class.getName());
        // A non-null resolve shows that the manifest declares the screen, so the explicit intent
        // reaches it.
        assertNotNull(context.getPackageManager().resolveActivity(intent, 0));
        main.startActivity(intent);
        SongDrawVisualizationActivity screen = (SongDrawVisualizationActivity) AppFlow.follow(main).get();
        SongDrawVisualizationActivity.VisualizationView view = screen.visualization;
        // At least three simulation steps must run before anything is drawn and checked.
        assertTrue(waitFor(() -> view.getIter() >= 3));

        Bitmap drawn = Bitmap.createBitmap(view.getWidthPx(), view.getHeightPx(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int bars = 0;
        // Samples the left edge at each row's centre, for example y = 10, 30, 50 when rows are 20
        // px high, stopping 550 px above the bottom; a pixel that is not white counts as a bar.
        for (float y = view.getRowHeight() / 2; y < view.getHeightPx() - 550; y += view.getRowHeight()) {
            if (drawn.getPixel(0, (int) y) != Color.WHITE) bars++;
        }
        assertTrue(bars > 0);
    }

    @Test
    public void aRoundsScoreReachesTheServerAndRanksShowItOnItsBoard() throws Exception {
        StandInServer.start();
        // a player logged in to Facebook, known to the leaderboards server
        FacebookSupportService.INSTANCE.saveIsLoggedInToFacebook(context, true);
        // The token's user id "31" matches the saved profile and the Player, and it expires one
        // hour after now.
        AccessToken.setCurrentAccessToken(new AccessToken("token", context.getString(R.string.facebook_app_id), "31",
                null, null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null));
        FacebookSupportService.INSTANCE.saveFacebookProfile(context, new FacebookUser("31", "Cy Lee"));
        LeaderboardService leaderboards = StandAloneContext.INSTANCE.getKoin().getKoinContext().resolve(LeaderboardService.class, "");
        Player player = new Player();
        player.setId("31");
        player.setName("Cy Lee");
        player.setPictureUrl("");
        // Registers the player with the leaderboards service before the round sends its scores.
        leaderboards.updateLeaderboardPlayer(player, null);
        // a lower score of this month on the board, so the player's own row falls inside the page
        LeaderboardsTest.submit("32", "Di", 100, true);

        CategoriesActivity categories = categories();
        RoundActivity round = (RoundActivity) tap(categories, row(categories, "Pop Hits").findViewById(R.id.playButton));
        // Five right answers at 100 ms give 5 × 158 = 790, the score expected on the board at 170.
        for (int i = 0; i < 5; i++) answer(round, true, 100);
        AppFlow.follow(round, 15_000);
        AppFlow.pass(8_000); // the result screen sends the scores and ends its animations
        // The same close that leave() runs, so that 161 starts the app again and the list reflects
        // what the server stored.
        AppFlow.close();

        MainAActivity main = AppFlow.start().get();
        LeaderboardsListActivity list = (LeaderboardsListActivity) tap(main, main.findViewById(R.id.achievement_button));
        ListView rows = list.findViewById(R.id.leaderboards);
        // Waits until the list holds more than three entries before searching it.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() > 3));
        // The loop below walks the adapter until it finds the entry named Pop Hits.
        int pop = 0;
        while (!"Pop Hits".equals(list.listAdapter.getItem(pop).getName())) pop++;

        LeaderboardsActivity board = (LeaderboardsActivity) tap(list,
                list.listAdapter.getView(pop, null, rows).findViewById(R.id.container));
        // Rows run from highest score down, so the 790 round ranks above Di's 100.
        assertEquals(List.of("Cy Lee 790", "Di 100"), LeaderboardsTest.shownRows(board, 2));
    }
}

/*
 * Runs Facebook login, under Robolectric, from the four places that offer it (the main screen's
 * button, the leaderboards friends tab, the categories avatar and the result screen's friend
 * ranking), and checks the logout from the settings. Every test starts from Friends.meet(), which
 * registers users 101 and 102 as friends and syncs player 102 to the server. Every test ends with
 * Friends.forget(), which closes the screens the test opened and clears the SDK session and the
 * login flag. Sync, database writes and downloads finish in the background, so the tests poll them
 * with LeaderboardsTest.waitFor, which also runs the main looper's queued work.
 */
package guess.song.music.pop.quiz.activities;

import static guess.song.music.pop.quiz.activities.LeaderboardsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.garbevik.facebook.support.android.FacebookSupportService;
import com.veldazo.gcm.client.receiver.FCMUtils;
import com.veldazo.gcm.client.receiver.MyFirebaseMessagingService;

import guess.song.music.pop.quiz.db.PlayerDAO;
import guess.song.music.pop.quiz.fragments.CategoryProgressFragment;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.Player;
import guess.song.music.pop.quiz.model.ResultActivityExtras;
import guess.song.music.pop.quiz.service.AzureSyncClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cyrotro.song.music.pop.quiz.R;

/** Facebook login from the screens that offer it, against the stand-in Graph and sync servers. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /**
     * The Robolectric application, used as the context for the DAOs, services, preferences and
     * intents below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // This must run before any screen opens, because each login reads its friends from the
        // Graph users and player 102 from the sync server that are set up here.
        Friends.meet();
    }

    @After
    public void tearDown() {
        // The SDK's access token and the app's login flag live in memory beyond one test, so
        // without this the next test would start already logged in.
        Friends.forget();
    }

    @Test
    public void loginFromTheMainScreenSyncsThePlayerFriendsAndTheirScores() {
        // Firebase hands the phone its push token
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "ann-device"));
        // The token is stored in the background, so the test waits for it before logging in; the
        // later check for the push id on the server player depends on it being there.
        waitFor(() -> FCMUtils.INSTANCE.getRegistrationId(app).equals("ann-device"));
        MainAActivity main = Friends.logInFromTheMainScreen();
        // Once the login has completed, the login popup must no longer be in the fragment manager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup"));

        // a player new to the sync server gets 50 coins there, shown at once, and its push id; the avatar shows the Facebook picture
        waitFor(() -> AzureSyncClientFactory.getAzureSyncClient(app).getPlayer("101").getGcmIds().contains("ann-device"));
        // Read straight from the sync client; the wait above guarantees the login's upload of
        // player 101 has already reached the server.
        assertEquals(250, AzureSyncClientFactory.getAzureSyncClient(app).getPlayer("101").getCoinsVersioned().getCoins());
        PlayerDAO players = new PlayerDAO(app);
        // The friend synced from the server is written locally in the background; exactly one row
        // with a category 1 score means only player 102 is there.
        waitFor(() -> players.getAllPlayersWithScoresInCategory(1, 10).size() == 1);
        Player bob = players.getAllPlayersWithScoresInCategory(1, 10).get(0);
        assertEquals("Bob Stone", bob.getName());
        // 900 is the category 1 score that Friends.meet gave player 102 before it was synced.
        assertEquals(Integer.valueOf(900), bob.getPointsInCategories().get(1));
        // The friend's push ids come down with the friend, which is what lets a new best score
        // later be pushed to the friend's device.
        assertEquals(Set.of("bob-device"), bob.getGcmIds());
        TextView coins = main.findViewById(R.id.coins_textview);
        // The balance from the server reaches the label after the login returns, so the label is
        // polled rather than read once.
        waitFor(() -> coins.getText().toString().equals("250"));
        ImageView avatar = main.findViewById(R.id.user_avatar);
        // The drawable becomes a BitmapDrawable only once the profile picture has been fetched, so
        // only its type is checked.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void logoutFromTheSettingsForgetsTheLoginAndTheFriends() {
        Friends.logInFromTheMainScreen();
        PlayerDAO players = new PlayerDAO(app);
        // the login's friends sync has finished once its time is saved
        waitFor(() -> players.getAllGtsPlayers().size() == 1 && FacebookSupportService.INSTANCE.getLastFriendsSynchronizationTime(app) != 0);

        // the next time the main screen opens, its settings offer the logout
        MainAActivity main = Friends.open(MainAActivity.class, new Intent(app, MainAActivity.class));
        // Runs the screen's queued start-up work so the settings button is ready before it is
        // clicked.
        Friends.idle();
        main.findViewById(R.id.settings).performClick();
        main.findViewById(R.id.settings_facebook_log_out).performClick();
        Friends.idle();
        // The logout asks for confirmation in a plain AlertDialog; ShadowDialog returns the dialog
        // shown most recently.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Friends.idle();

        // The token, the visible login button and the emptied friend table are checked at once,
        // because the main looper was idled after the confirmation.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, main.findViewById(R.id.facebookLoginButton).getVisibility());
        assertTrue(players.getAllGtsPlayers().isEmpty());
        // The sync time and the stored flag are written later, so they are polled; the default of
        // true in getBoolean means a missing key fails, so the flag must be stored as false.
        waitFor(() -> FacebookSupportService.INSTANCE.getLastFriendsSynchronizationTime(app) == 0
                && !app.getSharedPreferences(FacebookSupportService.INSTANCE.getFACEBOOK_SUPPORT_PREFS(), 0).getBoolean("is_logged_in_to_fb", true));
    }

    @Test
    public void loginFromTheLeaderboardsFriendsTabShowsTheFriendsScores() {
        // Extra 1 with its name is what a leaderboards list row passes when tapped (see
        // LeaderboardsTest), so the board opens as it would from that list.
        Intent board = new Intent(app, LeaderboardsActivity.class).putExtra("leaderboard", 1).putExtra("leaderboardName", "Pop Hits");
        LeaderboardsActivity leaderboards = Friends.open(LeaderboardsActivity.class, board);
        // While logged out, the friends tab shows the login popup that logInThroughPopup then
        // confirms.
        leaderboards.findViewById(R.id.friends_tab_title).performClick();
        Friends.logInThroughPopup(leaderboards);

        // after the friends' sync the board opens again on its friends tab
        waitFor(leaderboards::isFinishing);
        // Robolectric records the restart intent instead of starting the activity, so the test
        // opens the new board from that intent by hand.
        Intent again = shadowOf(leaderboards).getNextStartedActivity();
        LeaderboardsActivity friends = Friends.open(LeaderboardsActivity.class, again);
        ListView list = friends.findViewById(R.id.leaderboards_list_view);
        // The adapter count includes the list's footer views, so they are subtracted; 2 rows are
        // players 102 and 101.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.leaderboards_friend_name_text_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.leaderboards_score_text_view)).getText());
        }
        // Rows are ordered by score: the friend's 900 comes first, and the newly logged-in player
        // has 0.
        assertEquals(List.of("Bob Stone 900", "Ann Lee 0"), rows);
    }

    @Test
    public void loginFromTheCategoriesAvatarRefreshesTheCoins() {
        // The SINGLE_PLAYER mode is the extra the main screen's play button sends, as
        // MainAActivityTest checks.
        Intent categories = new Intent(app, CategoriesActivity.class).putExtra("game_mode", "SINGLE_PLAYER");
        CategoriesActivity screen = Friends.open(CategoriesActivity.class, categories);
        // Idles first so the avatar fragment is attached and clickable.
        Friends.idle();
        screen.findViewById(R.id.user_avatar_fragment).performClick();
        Friends.logInThroughPopup(screen);

        TextView coins = screen.findViewById(R.id.coins_textview);
        // 250 matches the balance the main-screen login shows, so the categories screen has
        // reloaded its coins after the login.
        waitFor(() -> coins.getText().toString().equals("250"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("facebook_login_popup"));
    }

    @Test
    public void theResultsProgressRanksTheFriendsScores() {
        Friends.logInFromTheMainScreen();
        // The ranking below needs the friend's category 3 score of 300 to be stored locally first.
        waitFor(() -> new PlayerDAO(app).getAllPlayersWithScoresInCategory(3, 10).size() == 1);

        // a round of Summer Special ends with 400 points; Bob has 300 there
        Category summer = new Category();
        // Id 3 must match the category in which Friends.meet gave player 102 a score of 300.
        summer.setId(3);
        summer.setName("Summer Special");
        summer.setSpecial(true);
        ResultActivityExtras extras = new ResultActivityExtras();
        extras.setCategory(summer);
        extras.setCategoryId(3);
        extras.setHistoryAnswers(new ArrayList<>());
        extras.setPoints(400);
        ResultActivity result = Friends.open(ResultActivity.class, new Intent(app, ResultActivity.class).putExtra("resultActivityExtras", extras));
        // the result screen prepares its progress (in the round screens' branch; called here as it calls it)
        CategoryProgressFragment progress = (CategoryProgressFragment) result.getSupportFragmentManager().findFragmentById(R.id.category_progress_fragment);
        // The result screen's progress fragment is found by its layout id and given the finished
        // category.
        progress.prepareLayout(summer, 1, 0);

        ViewGroup friends = result.findViewById(R.id.facebook_friends_container);
        // Two children are expected: this player's row and the friend's row.
        waitFor(() -> friends.getChildCount() == 2);
        List<String> ranked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View friend = friends.getChildAt(i);
            ranked.add(((TextView) friend.findViewById(R.id.friend_position)).getText() + " "
                    + ((TextView) friend.findViewById(R.id.friend_score)).getText());
        }
        // The rows are ranked by score: the round's 400 is position 1 and the friend's 300 is
        // position 2.
        assertEquals(List.of("1 400", "2 300"), ranked);
    }
}

package guess.song.music.pop.quiz.activities;

import static guess.song.music.pop.quiz.activities.LeaderboardsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.garbevik.facebook.support.android.FacebookSupportService;

import guess.song.music.pop.quiz.db.PlayerDAO;
import guess.song.music.pop.quiz.model.CoinsVersioned;
import guess.song.music.pop.quiz.model.Player;
import guess.song.music.pop.quiz.service.AzureSyncClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cyrotro.song.music.pop.quiz.R;
import server.FacebookGraph;
import server.StandInServer;

/** Logging in with Facebook from the screens that offer it, against the stand-in Graph and sync servers. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        FacebookApp.install();
        FacebookGraph.addUser("101", "Ann Lee");
        FacebookGraph.addUser("102", "Bob Stone");
        FacebookGraph.befriend("101", "102");
        // Bob plays on his own phone, whose app synced his player
        Player bob = new Player("102", "Bob Stone", new HashMap<>(Map.of(1, 900)));
        bob.getCategoriesLevels().put(1, 2);
        bob.addGcmId("bob-device");
        bob.setCoinsVersioned(new CoinsVersioned(300, 2));
        AzureSyncClientFactory.getAzureSyncClient(app).sendPlayer(bob);
    }

    /** The login popup the screen shows: its ok button starts the SDK's login, which Facebook's app answers. */
    private static void logInThroughPopup(FragmentActivity screen) {
        idle();
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        popup.requireView().findViewById(R.id.ok_button).performClick();
        FacebookApp.logIn(screen, "101");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen after the player logged in from its login button. */
    private MainAActivity logInFromTheMainScreen() {
        MainAActivity main = Robolectric.buildActivity(MainAActivity.class).setup().get();
        idle();
        // the weekly prompt may open by itself; the player closes it and taps the login button later
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        if (prompt != null) prompt.dismiss();
        idle();
        main.findViewById(R.id.facebookLoginButton).performClick();
        logInThroughPopup(main);
        return main;
    }

    @Test
    public void loginFromTheMainScreenSyncsThePlayerFriendsAndTheirScores() {
        MainAActivity main = logInFromTheMainScreen();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup"));

        PlayerDAO players = new PlayerDAO(app);
        waitFor(() -> players.getAllPlayersWithScoresInCategory(1, 10).size() == 1);
        Player bob = players.getAllPlayersWithScoresInCategory(1, 10).get(0);
        assertEquals("Bob Stone", bob.getName());
        assertEquals(Integer.valueOf(900), bob.getPointsInCategories().get(1));
        assertEquals(Set.of("bob-device"), bob.getGcmIds());
        // a player new to the sync server gets 50 coins there, shown at once; the avatar shows the Facebook picture
        assertEquals(250, AzureSyncClientFactory.getAzureSyncClient(app).getPlayer("101").getCoinsVersioned().getCoins());
        TextView coins = main.findViewById(R.id.coins_textview);
        waitFor(() -> coins.getText().toString().equals("250"));
        ImageView avatar = main.findViewById(R.id.user_avatar);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void logoutFromTheSettingsForgetsTheLoginAndTheFriends() {
        logInFromTheMainScreen();
        PlayerDAO players = new PlayerDAO(app);
        waitFor(() -> players.getAllGtsPlayers().size() == 1);

        // the next time the main screen opens, its settings offer the logout
        MainAActivity main = Robolectric.buildActivity(MainAActivity.class).setup().get();
        idle();
        main.findViewById(R.id.settings).performClick();
        main.findViewById(R.id.settings_facebook_log_out).performClick();
        idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, main.findViewById(R.id.facebookLoginButton).getVisibility());
        assertTrue(players.getAllGtsPlayers().isEmpty());
        waitFor(() -> FacebookSupportService.INSTANCE.getLastFriendsSynchronizationTime(app) == 0
                && !app.getSharedPreferences(FacebookSupportService.INSTANCE.getFACEBOOK_SUPPORT_PREFS(), 0).getBoolean("is_logged_in_to_fb", true));
    }
}

package guess.song.music.pop.quiz.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.garbevik.facebook.support.android.FacebookSupportService;

import guess.song.music.pop.quiz.model.CoinsVersioned;
import guess.song.music.pop.quiz.model.Player;
import guess.song.music.pop.quiz.service.AzureSyncClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cyrotro.song.music.pop.quiz.R;
import server.FacebookGraph;
import server.StandInServer;

/**
 * The run's Facebook users on the stand-in servers: the player, Ann (101), and her friend Bob
 * (102), whose own phone synced his player (900 points in Pop Hits, 300 in Summer Special).
 */
final class Friends {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Friends() {
    }

    static void meet() throws Exception {
        StandInServer.start();
        FacebookApp.install();
        FacebookGraph.addUser("101", "Ann Lee");
        FacebookGraph.addUser("102", "Bob Stone");
        FacebookGraph.befriend("101", "102");
        Player bob = new Player("102", "Bob Stone", new HashMap<>(Map.of(1, 900, 3, 300)));
        bob.getCategoriesLevels().putAll(Map.of(1, 2, 3, 1));
        bob.addGcmId("bob-device");
        bob.setCoinsVersioned(new CoinsVersioned(300, 2));
        AzureSyncClientFactory.getAzureSyncClient(RuntimeEnvironment.getApplication()).sendPlayer(bob);
    }

    /** Opens the screen as the app's intent asks; forget() leaves it again. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /**
     * The user leaves the screens opened (the app's event bus outlives the test), and the SDK's
     * session and the app's login flag, which live in memory beyond a test, are cleared.
     */
    static void forget() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself
            }
        }
        opened.clear();
        LoginManager.getInstance().logOut();
        FacebookSupportService.INSTANCE.saveIsLoggedInToFacebook(RuntimeEnvironment.getApplication(), false);
    }

    /** Ann logs in through the popup the screen shows: its ok button starts the SDK's login. */
    static void logInThroughPopup(FragmentActivity screen) {
        idle();
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        popup.requireView().findViewById(R.id.ok_button).performClick();
        FacebookApp.logIn(screen, "101");
    }

    /** The main screen after Ann logged in from its login button. */
    static MainAActivity logInFromTheMainScreen() {
        MainAActivity main = open(MainAActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainAActivity.class));
        idle();
        // the weekly prompt may open by itself; the player closes it and taps the login button later
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        if (prompt != null) prompt.dismiss();
        idle();
        main.findViewById(R.id.facebookLoginButton).performClick();
        logInThroughPopup(main);
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the two ways the app is shared through the Facebook SDK's share dialog: the shop's special
 * offer and a locked promotion category. In setUp the server is started, FacebookApp is installed
 * and Graph user 101 is added; FacebookApp.post(screen) then completes the open share and returns
 * a Bundle whose link and quote are checked. After each share the test checks the reward: coins
 * credited by the shop in one test, and the category unlocked both in memory and in the
 * unlocked-categories store in the other.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.garbevik.shop.defaultimpl.ShopActivity;
import com.veldazo.mobile.tools.event.bus.EventBus;

import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO;
import guess.song.music.pop.quiz.events.CategoryClickedEvent;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.service.CoinsService;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;
import guess.song.music.pop.quiz.service.GtsInAppShopService;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyrotro.song.music.pop.quiz.R;
import server.FacebookGraph;
import server.StandInServer;

/** Shares through the Facebook SDK's share dialog, whose page Facebook plays. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
    /**
     * The Robolectric application, used for the coins service, intents and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        FacebookApp.install();
        FacebookGraph.addUser("101", "Ann Lee");
        // Android grants the manifest's normal permissions when the app is installed
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * Robolectric's main looper holds posted work until it is idled, so this runs clicks' and
     * fragments' follow-up work before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void specialOfferShareOfTheAppIsRewarded() {
        // logged in to Facebook, as a login leaves the SDK
        AccessToken.setCurrentAccessToken(new AccessToken(FacebookGraph.signIn("101"), app.getString(R.string.facebook_app_id),
                "101", null, null, null, null, null, null, null));
        // The same coins service the shop credits, so the balance checked at the end reflects the
        // share reward.
        CoinsService coins = CoinsServiceCryptographicFactory.getInstance(app);
        coins.minusCoins(100); // under 200 coins the special offer runs
        // An empty FragmentActivity is enough as the screen the shop is opened from.
        FragmentActivity categories = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The shop is opened with startActivity; Robolectric only records the intent, so the next
        // line builds the ShopActivity from it.
        GtsInAppShopService.INSTANCE.showFullShop(categories, true, 2);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();

        // Tapping the special offer's Facebook button opens the share dialog that FacebookApp.post
        // finishes.
        shop.findViewById(R.id.special_facebook_button_txt).performClick();
        Bundle shared = FacebookApp.post(shop);

        assertEquals("https://share-link.example/app", shared.getString("link"));
        assertEquals("Play amazing Music Game! Get app for free in Google Play", shared.getString("quote"));
        // After the share the offer's button is no longer clickable, so the reward cannot be
        // claimed a second time from it.
        assertFalse(shop.findViewById(R.id.special_facebook_button).isClickable());
        // The reward is credited when due coins are checked, so the balance is read only after
        // this call; 150 is the balance after the 100 taken above plus the share reward.
        GtsInAppShopService.INSTANCE.checkDueCoins(shop);
        assertEquals(150, coins.getCoins());
    }

    @Test
    public void promotionCategoryIsUnlockedBySharingTheApp() throws Exception {
        Intent intent = new Intent(app, CategoriesActivity.class).putExtra("game_mode", "SINGLE_PLAYER");
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        idle();
        Category promotion = new Category();
        // The negative id -1 is the one the unlock store is later checked for.
        promotion.setId(-1);
        promotion.setName("Share to unlock");
        promotion.setLocked(true);
        // Posting the click event on the app's event bus does what a tap on the category does; the
        // categories screen answers with the login popup.
        EventBus.INSTANCE.post(new CategoryClickedEvent(promotion));
        idle();

        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        // The popup's ok button starts the share of the app.
        popup.requireView().findViewById(R.id.ok_button).performClick();
        Bundle shared = FacebookApp.post(screen);

        assertEquals("https://share-link.example/app", shared.getString("link"));
        // The screen unlocks the same Category object that was posted, so the change is visible
        // here right away.
        assertFalse(promotion.isLocked());
        // The unlock is stored in the background, so the store is polled until it holds -1.
        LeaderboardsTest.waitFor(() -> unlockedIds().contains(-1));
    }

    /**
     * runBlocking calls the DAO's suspend function from Java by passing its continuation as done;
     * an interrupt becomes an AssertionError so the lambdas that call this need not declare it.
     */
    private static java.util.List<Integer> unlockedIds() {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> UnlockedCategoriesDAO.INSTANCE.getUnlockedCategories(done));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

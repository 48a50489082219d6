/*
 * Tests the main screen's buttons, settings, login prompts and start-up tasks under Robolectric.
 * Each test opens the screen with AppFlow.start() and advances with AppFlow.pass; the click helper
 * taps a view and returns the intent it started. Login state comes from logIn(), which sets the
 * login flag, an access token and a profile, and logOut() clears the same three after every test.
 * Other state is written to shared preferences or services before the screen starts, so the
 * screen's start-up reads it: reward status, the special offer countdown, saved levels and scores,
 * and awaiting friend messages.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import androidx.fragment.app.DialogFragment;

import com.facebook.AccessToken;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.facebook.Profile;
import com.garbevik.facebook.support.android.FacebookSupportService;
import com.garbevik.shop.defaultimpl.ShopActivity;
import com.veldazo.mobile.daily_reward.service.RewardService;
import com.veldazo.mobile.tools.CommonPreferencesName;
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicFactory;
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicImpl;
import com.veldazo.mobile.support.google.plus.services.R$id;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cyrotro.song.music.pop.quiz.R;
import guess.song.music.pop.quiz.AppFlow;
import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.factories.RewardServiceFactory;
import guess.song.music.pop.quiz.fcm.PlayerMessageHandler;
import guess.song.music.pop.quiz.service.CategoryService;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;
import guess.song.music.pop.quiz.service.SpecialOfferService;

@RunWith(RobolectricTestRunner.class)
public class MainAActivityTest {
    /**
     * The Robolectric application, used for preferences, services and the Facebook SDK state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        FacebookSupportService.INSTANCE.saveIsLoggedInToFacebook(context, false);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** What a Facebook login leaves behind. */
    private void logIn() {
        FacebookSupportService.INSTANCE.saveIsLoggedInToFacebook(context, true);
        AccessToken.setCurrentAccessToken(new AccessToken("token", context.getString(R.string.facebook_app_id), "1",
                null, null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null));
        Profile.setCurrentProfile(new Profile("1", "Ann", null, "Lee", "Ann Lee", null));
    }

    private static Intent click(MainAActivity main, int id) {
        // getNextStartedActivity also removes the intent from Robolectric's record, so each click
        // sees only the activity it started, or null if it started none.
        main.findViewById(id).performClick();
        AppFlow.pass(500);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainAActivity main = AppFlow.start().get();

        Intent play = click(main, R.id.play_button);
        assertEquals(CategoriesActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("SINGLE_PLAYER", play.getStringExtra("game_mode"));
        assertEquals("MULTIPLAYER", click(main, R.id.multi_player_button).getStringExtra("game_mode"));
        assertEquals(LeaderboardsListActivity.class.getName(), click(main, R.id.achievement_button).getComponent().getClassName());
        assertEquals(MyAppsActivity.class.getName(), click(main, R.id.more_apps_button).getComponent().getClassName());
        Intent invite = click(main, R.id.invite_button);
        // The invite button wraps an ACTION_SEND intent in a chooser, so the send intent is read
        // from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Back sends the task to the background instead of finishing the main screen.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void goldenBallSignsInToGamesAndShowsAchievements() {
        MainAActivity main = AppFlow.start().get();
        main.findViewById(R.id.golden_ball).performClick();
        AppFlow.pass(500);

        Dialog signIn = ShadowDialog.getLatestDialog();
        // The sign-in button's id comes from the support library's own resources, not the app's.
        signIn.findViewById(R$id.sign_in_popup_sign_in_button).performClick();
        AppFlow.pass(1_000);

        assertFalse(signIn.isShowing());
        // The achievements screen is started for a result, so it is read from the for-result
        // record.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertTrue(context.getSharedPreferences("google_plus_support_prefs", 0).getBoolean("signed_in_to_google_plus_pref", false));
    }

    @Test
    public void coinsShowTheBalanceAndOpenTheShopOnTheTabThatIsDue() throws Exception {
        RewardService rewards = RewardServiceFactory.getInstance(context);
        // Resetting the rewards makes a daily reward due, so the shop opens on tab 1 and the
        // reward arrow is shown.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> rewards.resetRewards(c));
        MainAActivity main = AppFlow.start().get();
        assertEquals(String.valueOf(CoinsServiceCryptographicFactory.getInstance(context).getCoins()),
                ((TextView) main.findViewById(R.id.coins_textview)).getText().toString());

        Intent shop = click(main, R.id.coins_fragment);
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(1, shop.getIntExtra("tab", -1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.daily_reward_arrow_fragment).getVisibility());

        // Claiming the reward removes tab 1 as the tab that is due.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> rewards.getReward(c));
        AppFlow.pass(200);
        // A countdown end one minute in the future makes the special offer active, so the shop
        // opens on tab 2 with its special tab shown.
        context.getSharedPreferences("shop_special", 0).edit().putLong("countDownEnd", System.currentTimeMillis() + 60_000).commit();
        shop = click(main, R.id.coins_fragment);
        assertEquals(2, shop.getIntExtra("tab", -1));
        assertTrue(shop.getBooleanExtra("showSpecialTab", false));

        // A countdown end of 1 ms after the epoch is in the past, so with no reward due and no
        // offer the shop opens on tab 0.
        context.getSharedPreferences("shop_special", 0).edit().putLong("countDownEnd", 1).commit();
        assertEquals(0, click(main, R.id.coins_fragment).getIntExtra("tab", -1));
    }

    @Test
    public void avatarAndLoginButtonAskForFacebookLogin() {
        MainAActivity main = AppFlow.start().get();
        AppFlow.pass(500);
        // The score label shows the group score of group 0.
        assertEquals(String.valueOf(ScoreServiceCryptographicFactory.getInstance(context, CommonPreferencesName.POINTS).getGroupScore("0")),
                ((TextView) main.findViewById(R.id.user_score)).getText().toString());
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        // The prompt opens by itself at start; dismissNow removes it at once, so the next lookup
        // finds only the popup the next tap opens.
        prompt.dismissNow();

        main.findViewById(R.id.user_avatar_fragment).performClick();
        AppFlow.pass(500);
        prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup");
        prompt.dismissNow();

        main.findViewById(R.id.facebookLoginButton).performClick();
        AppFlow.pass(500);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("facebook_login_popup"));
    }

    @Test
    public void loginButtonStaysShownWhenTheScreenComesBackLoggedOut() {
        ActivityController<MainAActivity> screen = AppFlow.start();
        AppFlow.pass(500);
        // Pausing and resuming makes the screen check the login again; the button must still be
        // visible while logged out.
        screen.pause().resume();
        AppFlow.pass(6_000);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.facebookLoginButton).getVisibility());
    }

    @Test
    public void oneTimeMovesRestoreLevelsTransferScoresAndGrantDueCoins() {
        // A level saved under the old key, the prefix plus the category name, is moved at start to
        // category 1, which the later check reads as level 3.
        context.getSharedPreferences("category_progress_fragment_prefs", 0).edit().putInt("last_showed_for_levelPop Hits", 3).commit();
        // Pending coins are credited at start: the label must show the balance read below plus 50.
        SpecialOfferService.setCoinsToAdd(50, context);
        // A score stored under key 0_36 in the old POINTS preferences is moved at start and is
        // read back with getScore(0, 36) as 120.
        context.getSharedPreferences("POINTS", 0).edit().putInt("0_36", 120).commit();
        // The balance before start, taken as the base for the +50 check.
        int coins = CoinsServiceCryptographicFactory.getInstance(context).getCoins();

        MainAActivity main = AppFlow.start().get();
        AppFlow.pass(1_000);

        assertEquals(3, CategoryService.getCategoryLevel(context, 1));
        assertEquals(120, new ScoreServiceCryptographicImpl(context, CommonPreferencesName.POINTS).getScore(0, 36));
        assertEquals(String.valueOf(coins + 50), ((TextView) main.findViewById(R.id.coins_textview)).getText().toString());
    }

    @Test
    public void bestScoreBeatenPopupOffersARematch() {
        logIn();
        PlayerMessageHandler.MessageData data = new PlayerMessageHandler.MessageData();
        data.setCategoryId(1);
        data.setScore(41);
        data.setPlayerName("Ann");
        PlayerMessageHandler.Companion.saveDataInSharedPreferences(context, data);
        // The saved message and its awaiting flag make the screen show the best-score-beaten popup
        // at start.
        PlayerMessageHandler.Companion.setHasAwaitingNotifications(context, true);

        MainAActivity main = AppFlow.start().get();
        AppFlow.pass(500);
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bestScoreBeatenPopup");
        // For a saved score of 41 the popup's title shows 42.
        assertEquals("42", ((TextView) popup.getDialog().findViewById(R.id.title)).getText().toString());
        popup.getDialog().findViewById(R.id.rematch).performClick();
        AppFlow.pass(1_000);

        Intent round = shadowOf(main).getNextStartedActivity();
        assertEquals(RoundActivity.class.getName(), round.getComponent().getClassName());
        // The rematch clears the awaiting flag, so the popup does not show again at the next
        // start.
        assertFalse(PlayerMessageHandler.Companion.hasAwaitingNotifications(context));
    }

    @Test
    public void settingsSoundSwitchesBackgroundMusic() {
        MainAActivity main = AppFlow.start().get();
        click(main, R.id.settings);
        click(main, R.id.settings_sound);

        // The static Config flag and the stored preference both change, so the setting is kept
        // after a restart.
        assertFalse(Config.isBackgroundMusicEnabled);
        assertFalse(context.getSharedPreferences("sound_settings", 0).getBoolean("is_background_music_enabled", true));
    }

    @Test
    public void settingsLinksOpenTheirPages() {
        MainAActivity main = AppFlow.start().get();
        click(main, R.id.settings);

        // The like item opens a page through the fb scheme.
        assertEquals("fb", click(main, R.id.settings_like).getData().getScheme());
        assertTrue(click(main, R.id.settings_tweet).getDataString().startsWith("https://twitter.com/intent/tweet"));
        assertEquals("https://privacy-policy.example/full-legal", click(main, R.id.settings_purchasing).getDataString());
    }

    @Test
    public void settingsRateOpensTheStore() {
        MainAActivity main = AppFlow.start().get();
        // The ad consent item is absent in the default locale.
        assertNull(main.findViewById(R.id.settings_ad_consent));
        click(main, R.id.settings);
        click(main, R.id.settings_rate);

        // The rate dialog is found by its fragment tag; its rate button opens the store page for
        // this package.
        DialogFragment rate = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rate_dialog");
        rate.getDialog().findViewById(R.id.rate).performClick();
        AppFlow.pass(500);

        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // The dialog stores that the app was rated.
        assertTrue(context.getSharedPreferences("RateDialog", 0).getBoolean("was_app_rated", false));
    }

    @Test
    public void settingsInfoShowsTheDisclaimerAndClosesTheSettings() {
        MainAActivity main = AppFlow.start().get();
        click(main, R.id.settings);
        click(main, R.id.settings_info);

        // The disclaimer dialog is tagged test_dialog.
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("test_dialog");
        assertEquals("Disclaimer", ((TextView) info.getDialog().findViewById(R.id.popupTitleTextView)).getText().toString());
        info.getDialog().findViewById(R.id.ok_button).performClick();
        AppFlow.pass(1_000);

        assertNull(main.getSupportFragmentManager().findFragmentByTag("test_dialog"));
        // Closing the disclaimer also closes the settings panel, which leaves its items invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.settings_like).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE")
    public void settingsOfferAdConsentWhereGdprApplies() {
        // Under the de-DE qualifier the settings offer ad consent in place of the rate and info
        // items.
        MainAActivity main = AppFlow.start().get();
        assertNull(main.findViewById(R.id.settings_rate));
        assertNull(main.findViewById(R.id.settings_info));

        // The property is set only around the click and cleared right after, so no other test sees
        // it.
        System.setProperty("consent.formStatus", "PERSONALIZED");
        click(main, R.id.settings_ad_consent);
        System.clearProperty("consent.formStatus");
        // The status chosen in the consent form is saved as PERSONALIZED.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(context).getConsentStatus());
    }

    @Test
    public void settingsFacebookLogOutAsksAndLogsOut() {
        logIn();
        MainAActivity main = AppFlow.start().get();
        // The rate item is absent while logged in.
        assertNull(main.findViewById(R.id.settings_rate));
        click(main, R.id.settings);
        click(main, R.id.settings_facebook_log_out);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.pass(500);

        // Confirming the logout stores the flag as false; the default of true makes a missing key
        // fail.
        assertFalse(context.getSharedPreferences("facebook-support-prefs", 0).getBoolean("is_logged_in_to_fb", true));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, main.findViewById(R.id.facebookLoginButton).getVisibility());
    }
}

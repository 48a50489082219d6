/*
 * Tests CategoriesActivity under Robolectric, opened with the Intent the main screen's Play button
 * sends. The screen shows one ViewPager page per category group and reacts to clicks on rows,
 * arrows, the about button and the sound toggle. Each test opens the screen through open, which
 * waits for the loads in settle, and finds rows by category name with AppFlow.row. The event bus,
 * coins service, caches and preferences are shared with the screen. Tests therefore post events,
 * add coins and read stored state directly, and closeScreen tears the screen down after each one.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static guess.song.music.pop.quiz.AppFlow.row;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garbevik.shop.defaultimpl.ShopActivity;
import com.squareup.otto.Subscribe;
import com.veldazo.mobile.tools.counter.BasicCounterServiceFactory;
import com.veldazo.mobile.tools.counter.CounterService;
import com.veldazo.mobile.tools.event.bus.EventBus;

import cyrotro.song.music.pop.quiz.R;

import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.FirebaseServiceCache;
import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO;
import guess.song.music.pop.quiz.dialogs.CategoryInfoPopup;
import guess.song.music.pop.quiz.dialogs.InfoDialog;
import guess.song.music.pop.quiz.dialogs.RateDialog;
import guess.song.music.pop.quiz.events.CategoryClickedEvent;
import guess.song.music.pop.quiz.game.event.CategoryUnlockedEvent;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.service.CoinsService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The categories screen as MainAActivity's Play button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesScreenTest {

    /**
     * Set by open; it holds only the most recently opened screen, which closeScreen and the rate
     * dialog test drive.
     */
    private ActivityController<CategoriesActivity> controller;
    /**
     * Filled by onCategoryUnlocked while this object is registered on the bus, which only the
     * locked-category test does.
     */
    private final List<Object> unlockedEvents = new ArrayList<>();

    @Subscribe
    public void onCategoryUnlocked(CategoryUnlockedEvent event) {
        unlockedEvents.add(event);
    }

    @After
    public void closeScreen() {
        // Runs after each test and also between screens in
        // unlockedCategoryOpensRoundOrMultiplayerGame.
        EventBus.INSTANCE.unregister(this);
        // the bus outlives the test: the screen and its pages leave it as a user leaving would
        controller.pause().stop().destroy();
    }

    private CategoriesActivity open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and making it visible. The
        // loads it starts finish only during settle.
        controller = Robolectric.buildActivity(CategoriesActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private CategoriesActivity open(String gameMode) throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class).putExtra("game_mode", gameMode));
    }

    /** Loads run on IO threads and come back through the main looper. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds, each a 40 ms real sleep for the background threads to post their
        // results, then 100 ms of main-looper time to run them and any delayed messages. That is
        // about 0.6 s of wall time and 1.5 s of looper time in all; a load slower than that makes
        // the following assertions fail.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Fragment dialog(CategoriesActivity activity, String tag) {
        // Null when no fragment with that tag has been added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void pagesPerGroupWithNamesAndArrows() throws Exception {
        CategoriesActivity activity = open("SINGLE_PLAYER");
        ViewPager pager = activity.findViewById(R.id.categories_container);
        TextView groupName = activity.findViewById(R.id.name_of_category_group);
        View previous = activity.findViewById(R.id.previousCategoryArrow);
        View next = activity.findViewById(R.id.nextCategoryArrow);

        // There are three pages, one per group: All, Pop and Rock, in that order. On the first
        // page the previous arrow is INVISIBLE and keeps its space; on the last page the next
        // arrow is GONE.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("All", groupName.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());
        // Rock Legends is locked at a price of 300; Pop Hits is unlocked, so its locked info is
        // gone.
        View locked = row(activity, "Rock Legends");
        assertEquals("300", ((TextView) locked.findViewById(R.id.categoryPriceText)).getText().toString());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockedInfo).getVisibility());
        assertEquals(View.GONE, row(activity, "Pop Hits").findViewById(R.id.lockedInfo).getVisibility());

        next.performClick();
        settle();
        assertEquals("Pop", groupName.getText().toString());
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        settle();
        assertEquals("Rock", groupName.getText().toString());
        assertEquals(View.GONE, next.getVisibility());
    }

    @Test
    public void unlockedCategoryOpensRoundOrMultiplayerGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent[] intents = {
                new Intent(app, CategoriesActivity.class).putExtra("game_mode", "SINGLE_PLAYER"),
                new Intent(app, CategoriesActivity.class).putExtra("game_mode", "MULTIPLAYER"),
                // back from a multiplayer game to a categories screen made anew
                new Intent(app, CategoriesActivity.class).putExtra("singleMode", false)};
        // games[i] is the activity expected from intents[i]. The third intent has no game mode,
        // only singleMode false, and still leads to the multiplayer game.
        Class<?>[] games = {RoundActivity.class, MultiPlayerActivity.class, MultiPlayerActivity.class};
        for (int i = 0; i < intents.length; i++) {
            CategoriesActivity activity = open(intents[i]);
            row(activity, "Pop Hits").findViewById(R.id.playButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(games[i].getName(), started.getComponent().getClassName());
            // Pop Hits is category 1, handed to the game as a Serializable extra.
            assertEquals(1, ((Category) started.getSerializableExtra("category")).getId());
            // Every screen but the last is closed here; @After closes the last one, the one still
            // held in controller.
            if (i < intents.length - 1) {
                closeScreen();
            }
        }
    }

    @Test
    public void lockedCategoryNeedsCoinsThenUnlocksOnceThenPlays() throws Exception {
        CategoriesActivity activity = open("SINGLE_PLAYER");
        // Makes onCategoryUnlocked collect this test's unlock events; closeScreen unregisters it.
        EventBus.INSTANCE.register(this);
        CoinsService coins = activity.getCoinsService();
        int start = coins.getCoins();
        // The first case relies on the player starting with fewer coins than the 300 that Rock
        // Legends costs.
        assertTrue(start < 300);

        // not enough coins: the basic shop opens, nothing is taken
        row(activity, "Rock Legends").findViewById(R.id.playButton).performClick();
        settle();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("basic_shop", shop.getStringExtra("shop_type"));
        assertEquals(start, coins.getCoins());

        // enough coins: unlocked for its price, stored, announced and shown
        coins.addCoins(300);
        row(activity, "Rock Legends").findViewById(R.id.playButton).performClick();
        settle();
        // The unlock takes exactly the 300 just added; for example, 200 becomes 500 and then 200
        // again.
        assertEquals(start, coins.getCoins());
        assertEquals(1, unlockedEvents.size());
        // Unlocking starts no game; only the next click does.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The DAO getter is a Kotlin suspend function. runBlocking calls it from Java by passing
        // the coroutine's continuation as its argument and returns the stored ids.
        List<Integer> stored = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> UnlockedCategoriesDAO.INSTANCE.getUnlockedCategories(continuation));
        assertEquals(Collections.singletonList(2), stored);
        View row = row(activity, "Rock Legends");
        assertEquals(View.GONE, row.findViewById(R.id.lockedInfo).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.playSignIcon).getVisibility());

        // already unlocked: the game opens, no coins taken
        row.findViewById(R.id.playButton).performClick();
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoundActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(start, coins.getCoins());
        // Still one event: playing a category that is already unlocked announces no further
        // unlock.
        assertEquals(1, unlockedEvents.size());
    }

    @Test
    public void categoryNameAboutAndPromotionShowTheirPopups() throws Exception {
        CategoriesActivity activity = open("SINGLE_PLAYER");

        // A click on the name area opens the info popup, and its OK button starts the round for
        // that category.
        row(activity, "Pop Hits").findViewById(R.id.category_name_container_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment info = dialog(activity, "category_info_popup");
        assertTrue(info instanceof CategoryInfoPopup);
        info.getView().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RoundActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.about_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(activity, "info_dialog") instanceof InfoDialog);

        // the share-to-unlock promotion has id -1
        Category promotion = new Category();
        promotion.setId(-1);
        promotion.setLocked(true);
        promotion.setName("Share");
        // The event is posted straight on the bus, so no row for this category has to exist on a
        // page.
        EventBus.INSTANCE.post(new CategoryClickedEvent(promotion));
        settle();
        assertTrue(dialog(activity, "facebook_login_popup") instanceof PromotionShareActivity);
    }

    @Test
    public void soundToggleStopsAndStartsMusicAndKeepsTheChoice() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a 60000 ms duration and no preparation delay, so players prepare
        // and play without a real file. The listener records each MediaPlayer in creation order,
        // so the last entry is the newest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A static switch, set before opening so that the screen starts its music.
        Config.isBackgroundMusicEnabled = true;
        CategoriesActivity activity = open("SINGLE_PLAYER");
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(R.raw.madonna_background, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());

        View toggle = activity.findViewById(R.id.sound_toggle);
        toggle.performClick();
        settle();
        // END means the player was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // The defaults given to getBoolean here and below are the opposite of the expected value,
        // so each check holds only if the choice was written to "sound_settings".
        assertFalse(activity.getSharedPreferences("sound_settings", 0).getBoolean("is_background_music_enabled", true));

        toggle.performClick();
        settle();
        // Turning music back on creates a new player for the same raw resource.
        MediaPlayer again = players.get(players.size() - 1);
        assertEquals(R.raw.madonna_background, shadowOf(again).getSourceResId());
        assertTrue(again.isPlaying());
        assertTrue(activity.getSharedPreferences("sound_settings", 0).getBoolean("is_background_music_enabled", false));
    }

    @Test
    public void rateDialogShowsOnTheSecondResume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a fresh process that has been in use for two days and never crashed
        Field timesShowed = CategoriesActivity.class.getDeclaredField("timesShowed");
        timesShowed.setAccessible(true);
        // timesShowed is static, hence setInt(null, ...); earlier tests in the same process may
        // have raised it.
        timesShowed.setInt(null, 0);
        // The first-use time is set two days back.
        app.getSharedPreferences(RateDialog.Companion.getPREFS_NAME(), 0).edit()
                .putLong(RateDialog.Companion.getPREF_TIMES_USED(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
        CounterService crashes = BasicCounterServiceFactory.getInstance(app, "APP_FAIL");
        // Adding the negative of the current count brings the crash counter to 0.
        crashes.add(-crashes.getCurrent());

        CategoriesActivity activity = open("SINGLE_PLAYER");
        assertNull(dialog(activity, "rate_dialog"));
        // Pausing and resuming the same screen is its second resume, and only then is the dialog
        // tagged rate_dialog shown.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(activity, "rate_dialog") instanceof RateDialog);
    }

    @Test
    public void categoriesThatCannotLoadCloseTheScreenWithAMessage() throws Exception {
        // what the data sources answered holds no category
        FirebaseServiceCache.INSTANCE.getAllCategoriesCache().put("ALL", Collections.emptyList());
        // The finally clears the whole cache, so the empty list doesn't reach later tests and the
        // next screen loads its categories again.
        try {
            CategoriesActivity activity = open("SINGLE_PLAYER");
            // The screen finishes itself and shows the exception_other string as a toast.
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.exception_other), ShadowToast.getTextOfLatestToast());
        } finally {
            FirebaseServiceCache.INSTANCE.getAllCategoriesCache().clear();
        }
    }
}

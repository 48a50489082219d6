/*
 * Tests the app's start from the splash screen to MainAActivity under Robolectric. It checks what
 * the app sets up on creation, what the splash loads and how it hands over, and the copy of
 * unlocked categories from SQLite into Realm. Each test drives the screens through AppFlow and
 * then reads the stores the app writes.
 */
package guess.song.music.pop.quiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyrotro.song.music.pop.quiz.R;
import guess.song.music.pop.quiz.AppFlow;
import guess.song.music.pop.quiz.FirebaseServiceCache;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;
import guess.song.music.pop.quiz.db.DBHelper;
import guess.song.music.pop.quiz.db.realm.RealmDatabase;
import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashLoadsCategoriesAndHandsOverToMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The channel is looked up before any activity is launched, so it must come from the
        // application's own creation.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("gtschannel"));

        Activity splash = AppFlow.launch().get();
        assertNotNull(splash.findViewById(R.id.splash_heading).getAnimation());

        MainAActivity main = (MainAActivity) AppFlow.follow(splash, 20_000).get();
        // The splash's load fills the shared category cache under the key "ALL". Three is the
        // count the test data holds.
        assertEquals(3, FirebaseServiceCache.INSTANCE.getAllCategoriesCache().get("ALL").size());
        for (int id : new int[] {R.id.play_button, R.id.multi_player_button, R.id.more_apps_button, R.id.golden_ball,
                R.id.achievement_button, R.id.facebookLoginButton, R.id.user_avatar, R.id.settings}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The coins shown must equal the coins service's value written as a decimal string.
        assertEquals(String.valueOf(CoinsServiceCryptographicFactory.getInstance(context).getCoins()),
                ((TextView) main.findViewById(R.id.coins_textview)).getText().toString());
    }

    @Test
    public void aSplashTheUserHasLeftStartsNoMainScreen() {
        Activity splash = AppFlow.launch().get();
        splash.finish();
        // the splash hands over after 15 s at the latest
        assertThrows(AssertionError.class, () -> AppFlow.follow(splash, 16_000));
    }

    @Test
    public void splashCopiesUnlockedCategoriesIntoRealmOnce() {
        // A row with _id 2 in unlocked_categories_ids marks category 2 as unlocked in the SQLite
        // form the copy reads.
        ContentValues unlocked = new ContentValues();
        unlocked.put("_id", 2);
        DBHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("unlocked_categories_ids", null, unlocked);

        AppFlow.start();

        Realm realm = Realm.getInstance(RealmDatabase.getConfig());
        assertEquals(2, realm.where(UnlockedCateogryId.class).findAll().get(0).getId());
        // The copy is marked as done in the "GTS" preferences. The default false means this only
        // passes if the key was written.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("GTS", 0)
                .getBoolean("were categories reopened", false));
    }
}

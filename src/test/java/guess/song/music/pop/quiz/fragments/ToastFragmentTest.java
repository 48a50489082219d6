/*
 * Checks two paths to a toast: a ShowToastEvent on the EventBus, which an added ToastFragment
 * shows while its activity is resumed but not once it is paused, and ErrorShowerService.showError
 * called from another thread, which must return at once and leave the toast to the main looper.
 */
package guess.song.music.pop.quiz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.veldazo.mobile.tools.event.bus.EventBus;
import com.veldazo.mobile.tools.event.bus.ShowToastEvent;

import guess.song.music.pop.quiz.service.ErrorShowerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastFragmentTest {

    @Test
    public void postedMessageShowsAsToastOnlyWhileResumed() {
        // setup() takes the activity to resumed, and commitNow attaches the fragment before the
        // first post.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(new ToastFragment(), "toastFragment").commitNow();

        EventBus.INSTANCE.post(new ShowToastEvent("No internet connection"));
        ShadowLooper.idleMainLooper();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        // Clears the recorded toasts so the null check sees only what the second post does.
        ShadowToast.reset();
        controller.pause();
        EventBus.INSTANCE.post(new ShowToastEvent("later"));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The sync services report a failed sync from their worker threads, which must go on. */
    @Test
    public void errorShownFromAWorkerThreadReturnsAndShowsOnTheMainThread() throws InterruptedException {
        Thread worker = new Thread(() -> ErrorShowerService.showError(RuntimeEnvironment.getApplication(), 60000L, "Synchronization failed"));
        worker.start();
        // In Robolectric the main looper belongs to this test thread, which waits here, so a
        // worker blocking on the main thread would still be alive after 5 s.
        worker.join(5000);
        assertFalse(worker.isAlive());
        ShadowLooper.idleMainLooper();
        assertEquals("Synchronization failed", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks the usage cap that UserAvatarCappingEventFactory gives per source: one use is allowed,
 * the next is refused, sources count apart, and reset opens it again.
 */
package guess.song.music.pop.quiz.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veldazo.mobile.tools.capping.CappingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAvatarCappingTest {

    @Test
    public void avatarLoadsOncePerHourPerSourceUntilReset() {
        Context context = RuntimeEnvironment.getApplication();
        CappingEvent facebook = UserAvatarCappingEventFactory.getInstance("facebook");

        assertTrue(facebook.canBeUsedAndIncreaseUsage(context));
        // A second instance for the same source already sees the use, so the count is shared per
        // source rather than held in one object.
        assertFalse(UserAvatarCappingEventFactory.getInstance("facebook").canBeUsed(context));
        assertFalse(facebook.canBeUsedAndIncreaseUsage(context));
        assertTrue(UserAvatarCappingEventFactory.getInstance("google").canBeUsed(context));

        // what MainAActivity does on Facebook logout
        UserAvatarCappingEventFactory.getInstance("facebook").reset(context);
        assertTrue(facebook.canBeUsedAndIncreaseUsage(context));
    }
}

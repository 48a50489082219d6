/*
 * Checks that MediaRepository, asked for a song path under songs/96k/ while there is no active
 * network, throws NoInternetConnectionException.
 */
package guess.song.music.pop.quiz.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import guess.song.music.pop.quiz.exceptions.NoInternetConnectionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRepositoryTest {

    @Test(expected = NoInternetConnectionException.class)
    public void songNotInApkNeedsInternet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        new MediaRepository(context, null).getMediaPlayer("songs/96k/123456.mp3");
    }
}

/*
 * Checks that IonTransformation turns a plain square picture into a round one with white around
 * it.
 */
package guess.song.music.pop.quiz.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendPictureTest {

    @Test
    public void friendPictureIsCutRoundInsideItsFrame() {
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        Bitmap shown = new IonTransformation(100, 1f).transform(picture);

        // The picture fills the middle; the corners of its square show the white frame instead.
        assertEquals(Color.RED, shown.getPixel(50, 50));
        assertEquals(Color.WHITE, shown.getPixel(20, 20));
    }
}

package guess.song.music.pop.quiz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Round avatars and the player's avatar pictures saved in the app's private "avatars" folder.
 */
public class BitmapUtils {

    private static final String AVATARS_DIR = "avatars";
    private static final String USER_CIRCLE_FILE_NAME = "user_avatar_circle.png";

    /**
     * The largest centred circle of the bitmap, on a transparent square.
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /**
     * The cloud with the round avatar in its middle, at 60% of the cloud's shorter side.
     */
    public static Bitmap mergeUserAvatarWithCloudBitmaps(Bitmap cloud, Bitmap avatar) {
        return drawInMiddle(cloud, avatar, 0.6f);
    }

    /**
     * The circle with the round avatar in its middle, at 80% of the circle's size.
     */
    public static Bitmap mergeUserAvatarWithCircleBitmaps(Bitmap circle, Bitmap avatar) {
        return drawInMiddle(circle, avatar, 0.8f);
    }

    private static Bitmap drawInMiddle(Bitmap background, Bitmap avatar, float share) {
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        int size = Math.max(1, (int) (Math.min(result.getWidth(), result.getHeight()) * share));
        Bitmap round = Bitmap.createScaledBitmap(roundBitmap(avatar), size, size, true);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        new Canvas(result).drawBitmap(round, (result.getWidth() - size) / 2f, (result.getHeight() - size) / 2f, paint);
        return result;
    }

    /**
     * Saves the bitmap as a PNG and returns the folder it went to, for loadImageFromStorage.
     */
    public static String saveUserAvatarToDisk(Context context, Bitmap bitmap, String fileName) {
        File dir = context.getDir(AVATARS_DIR, Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("GTS", e.getMessage(), e);
        }
        return dir.getAbsolutePath();
    }

    public static void saveUserAvatarCircleToDisk(Context context, Bitmap bitmap) {
        saveUserAvatarCircleToDisk(context, bitmap, USER_CIRCLE_FILE_NAME);
    }

    public static void saveUserAvatarCircleToDisk(Context context, Bitmap bitmap, String fileName) {
        saveUserAvatarToDisk(context, bitmap, fileName);
    }

    public static Bitmap loadUserCircleFromStorage(Context context) {
        return loadUserCircleFromStorage(context, USER_CIRCLE_FILE_NAME);
    }

    public static Bitmap loadUserCircleFromStorage(Context context, String fileName) {
        return loadImageFromStorage(context.getDir(AVATARS_DIR, Context.MODE_PRIVATE).getAbsolutePath(), fileName);
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap loadImageFromStorage(String path, String fileName) {
        File file = new File(path, fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}

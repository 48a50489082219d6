/*
 * Small shared helpers: a serial background executor, sleeping, text shortening, polling for
 * connectivity and lenient int parsing.
 */
package guess.song.music.pop.quiz.utils;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.crash.BugsService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Utils {

    public static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static void sleep(long l) {
        try {
            Thread.sleep(l);
        } catch (InterruptedException e) {
            Log.d("GPlusSupportUtils", "niepospalem...", e);
        }
    }

    /**
     * Cuts the text to maxLength, then back to the last space, and appends the ending. For
     * example, "hello big world" with 10 and "..." gives "hello big...". If the cut text has no
     * space, it is kept without an ending. The result can be longer than maxLength by the length
     * of the ending.
     */
    public static String shortText(String text, int maxLength, String ending) {
        int maxTextSize = maxLength;
        if (text.length() > maxTextSize) {
            text = text.substring(0, maxTextSize);
            if (text.contains(" ")) {
                text = text.substring(0, text.lastIndexOf(" ")) + ending;
            }
        }
        return text;
    }

    /**
     * Blocks in 50 ms steps until the device is online or more than maxTimeout ms have passed
     * since startTimestamp. It returns the same way in both cases, so callers must check the
     * connection again.
     */
    public static void waitForTheInternet(int maxTimeout, long startTimestamp, Context context) {
        while (ConnectionUtils.isOffline(context)) {
            if (System.currentTimeMillis() - startTimestamp > maxTimeout) {
                BugsService.INSTANCE.log("Timeout while waiting for internet");
                break;
            }
            sleep(50);
        }
    }


    public static int getIntValue(String toParse, int defaultValue) {
        int intValue;
        try {
            intValue = Integer.parseInt(toParse);
        } catch (Exception e) {
            Log.e("GPlusSupportUtils", "exception in getIntValue, toParse=" + toParse, e);
            intValue = defaultValue;
        }
        return intValue;
    }
}

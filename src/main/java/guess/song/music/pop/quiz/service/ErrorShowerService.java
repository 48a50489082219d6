/*
 * Shows one or more messages as short toasts on the main thread and skips repeats of the same
 * message set within a timeout the caller gives. Repeats are tracked in a static map keyed by the
 * hash of the joined messages. The method is synchronized, so callers on different threads take
 * turns with that map.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class ErrorShowerService {

    /**
     * Maps the hash of the joined messages to the time that set was last requested; the map is
     * created on first use and is never pruned.
     */
    private static Map<Integer, Long> lastShowTime;


    public static synchronized void showError(Context context, long timeoutTime, String... messages) {
        if (null == lastShowTime) {
            lastShowTime = new HashMap<>();
        }

        // Messages are joined without a separator, so ("ab","c") and ("a","bc") share one key and
        // throttle each other, as do any strings with equal hashCode.
        String key = "";
        for (String message : messages) {
            key = key.concat(message);
        }
        int keyHash = key.hashCode();

        Long time = lastShowTime.get(keyHash);
        long newTime = System.currentTimeMillis();

        if (null == time) {
            lastShowTime.put(keyHash, newTime);
            showToasts(context, messages);
        } else {
            // Example: with a timeout of 5000 and the last request at t=0, a call at t=3000 is
            // skipped and a call at t=6000 is shown.
            if (newTime - time > timeoutTime) {
                showToasts(context, messages);
            } else {
                Log.d("GTS", "ErrorShowerService !time");
            }
            // The time updates even when the toast is skipped, so closely spaced calls stay
            // skipped; with timeout 5000 and calls at 0, 3000 and 6000, only the first one shows.
            lastShowTime.put(keyHash, newTime);
        }
    }

    private static void showToasts(Context context, String... messages) {
        try {
            // The toasts are posted to the main thread's Looper, so any calling thread can use this.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    for (String message : messages) {
                        Toast messageToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        messageToast.show();
                    }
                } catch (Exception e1) {
                    Log.e("GTS", e1.getMessage(), e1);
                }
            });
        } catch (Exception e) {
            Log.e("GTS", e.getMessage(), e);
        }
    }

}

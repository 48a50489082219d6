package guess.song.music.pop.quiz.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class ErrorShowerService {

    private static Map<Integer, Long> lastShowTime;


    /**
     * Shows the messages as toasts unless the same text appeared within timeoutTime ms. Every call
     * resets the timer, so repeated calls inside the window stay suppressed.
     */
    public static void showError(Context context, long timeoutTime, String... messages) {
        if (null == lastShowTime) {
            lastShowTime = new HashMap<>();
        }

        // The key is the plain concatenation of the messages, so ("ab", "c") and ("a", "bc") share
        // one key.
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
            if (newTime - time > timeoutTime) {
                showToasts(context, messages);
            } else {
                Log.d("GTS", "ErrorShowerService !time");
            }
            lastShowTime.put(keyHash, newTime);
        }
    }

    private static void showToasts(Context context, String... messages) {
        try {
            // A Handler needs a Looper on the calling thread, so one is prepared first when
            // missing.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            new Handler().post(() -> {
                try {
                    for (String message : messages) {
                        Toast messageToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        messageToast.show();
                    }
                } catch (Exception e1) {
                    Log.e("GTS", e1.getMessage(), e1);
                }
            });
            Looper.loop();
        } catch (Exception e) {
            Log.e("GTS", e.getMessage(), e);
        }
    }

}

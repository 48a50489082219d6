/*
 * Static helpers for sleeping, shortening text on a word boundary, playing a sound resource, and
 * polling until the device is back online.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import guess.song.music.pop.quiz.utils.ConnectionUtils;

public class Utils {
private static final String TAG = "Utils";

public static void sleep(long miliseconds) {
try {
Thread.sleep(miliseconds);
} catch (InterruptedException e) {
// An interrupt is logged and swallowed, so callers just carry on after a shorter sleep.
Log.e(TAG, "niepospalem...", e);
}
}

public static String shortText(String text, int maxLength, String suffix) {
String textOut = text;
if (text.length() > maxLength) {
textOut = text.substring(0, maxLength);
// Cuts back to the last space inside the limit. With max 9, "hello big world" becomes "hello big",
// then "hello" plus the suffix. Text with no space keeps the hard cut and gets no suffix.
if (textOut.contains(" ")) {
int lastSpaceInSubstringIndex = textOut.lastIndexOf(" ");
textOut = textOut.substring(0, lastSpaceInSubstringIndex);
textOut += suffix;
}
}
return textOut;
}

public static void play(Context context, int resource) {
try {
MediaPlayer mp = MediaPlayer.create(context, resource);
mp.start();
// The player releases itself when playback finishes, so callers need not keep a reference.
mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
public void onCompletion(MediaPlayer mp) {
mp.release();
}
});
} catch (Exception e) {
}
}

public static void waitForTheInternet(int maxTimeToWait,
long start, Context context) {
// Polls every 50 ms until online or until more than maxTimeToWait milliseconds have passed since
// start.
while (ConnectionUtils.isOffline(context)
&& System.currentTimeMillis() - start <= maxTimeToWait) {
Utils.sleep(50);
}
}
}

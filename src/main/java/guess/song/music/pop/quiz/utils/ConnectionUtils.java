package guess.song.music.pop.quiz.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectionUtils {

    /**
     * Reports offline when there is no active network or when that network is neither connected
     * nor connecting.
     */
    public static boolean isOffline(Context c) {
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}

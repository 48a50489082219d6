/*
 * Keeps one shared CoinsService built from the first call's context; context arguments on later
 * calls are ignored.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;

public class CoinsServiceFactory {
   private static CoinsService coinsService = null;

    public static CoinsService getInstance(Context context) {
        if (coinsService == null) {
            coinsService = new CoinsService(context);
        }
        return coinsService;
    }
}

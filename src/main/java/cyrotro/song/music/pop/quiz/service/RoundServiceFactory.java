/*
 * Keeps one RoundService, built from the first Context passed; later calls return it whatever
 * Context is given.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;

public class RoundServiceFactory {

    private static RoundService roundService;

    public static RoundService getInstance(Context context){
        if (roundService == null) {
            roundService = new RoundService(context);
        }
        return roundService;
    }

}

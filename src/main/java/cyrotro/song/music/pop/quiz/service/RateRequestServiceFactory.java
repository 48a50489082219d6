/*
 * Hands out one shared RateRequestService, created from the first Context passed; later contexts
 * are ignored.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;

public class RateRequestServiceFactory {
    private static RateRequestService rateRequestService;

    public static RateRequestService getInstance(Context context) {
        if (rateRequestService == null) {
            rateRequestService = new RateRequestService(context);
        }
        return rateRequestService;
    }
}

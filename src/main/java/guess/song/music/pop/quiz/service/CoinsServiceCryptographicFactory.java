/*
 * Lazily picks one CoinsService for the whole process: the CryptoService-backed version when its
 * store reports available, otherwise the plain preferences version.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;

public class CoinsServiceCryptographicFactory {

    private static CoinsService coinsService;

    public static CoinsService getInstance(Context context) {
        if (coinsService == null) {

            coinsService = new CoinsServiceCryptoImpl(context);
            // Availability is checked once; later calls reuse the cached choice.
            if (!((CoinsServiceCryptoImpl) coinsService).isAvailable()) {
                coinsService = new CoinsService(context);
            }
        }
        return coinsService;
    }
}

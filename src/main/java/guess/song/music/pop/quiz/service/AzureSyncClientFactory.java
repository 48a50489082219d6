/*
 * Lazily creates one shared AzureSyncServerClient under a class-wide lock, built from the
 * application context, and returns that same instance to every caller afterwards.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;

public class AzureSyncClientFactory {

    private static AzureSyncServerClient azureSyncServerClient;

    public static AzureSyncServerClient getAzureSyncClient(Context context) {
        synchronized (AzureSyncClientFactory.class) {
            if (null == azureSyncServerClient) {
                azureSyncServerClient = new AzureSyncServerClient(context.getApplicationContext());
            }
        }

        return azureSyncServerClient;
    }
}

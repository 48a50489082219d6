/*
 * Stores and reads one boolean, whether the server accepted this device's registration, in its own
 * private preferences file, and reads false when it was never written.
 */
package com.veldazo.gcm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static void setIsRegisteredOnServer(boolean isRegistered, Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences settings = context.getSharedPreferences(PREFS_GCM_SERVER, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_IS_REGISTRATED_ON_SERVER, isRegistered);
        // commit blocks on the disk write, and each caller in this code calls it from a background
        // thread.
        editor.commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return context.getSharedPreferences(PREFS_GCM_SERVER, 0).getBoolean(PREFS_IS_REGISTRATED_ON_SERVER, false);
    }

    private static final String PREFS_IS_REGISTRATED_ON_SERVER = "PREFS_IS_REGISTRATED_ON_SERVER";
    private static final String PREFS_GCM_SERVER = "PREFS_GCM_SERVER";
}

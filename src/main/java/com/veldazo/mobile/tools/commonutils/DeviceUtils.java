package com.veldazo.mobile.tools.commonutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceUtils {

    /**
     * Longer screen side divided by the shorter one, e.g. about 1.78 for 1920x1080 and 2.0 for
     * 2160x1080, whatever the orientation.
     */
    public static double getScreenAspectRation(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shorter == 0 ? 0d : (double) longer / shorter;
    }

    /**
     * The screen size class: "small", "normal", "large" or "xlarge" ("undefined" when the
     * configuration gives none).
     */
    public static String getDeviceScreenSize(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * A random id made on the first call and kept in the "device_utils" preferences, so it stays
     * the same until the app's data is cleared.
     */
    public static synchronized String getDeviceIdBasedOnInstallation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_utils", Context.MODE_PRIVATE);
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        return id;
    }
}

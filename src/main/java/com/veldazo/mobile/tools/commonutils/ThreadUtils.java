/*
 * Sleeps the current thread for the given milliseconds, logging an interruption instead of passing
 * it to the caller.
 */
package com.veldazo.mobile.tools.commonutils;

import android.util.Log;

public class ThreadUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early, and the method then returns normally.
            Log.d("ThreadUtils", "sleep interrupted", e);
        }
    }

    public static void sleep(int millis) {
        sleep((long) millis);
    }
}

/*
 * Application subclass built on MultiDexApplication that does its own setup after the base
 * onCreate.
 */
package com.veldazo.mobile.tools.activities;

import androidx.multidex.MultiDexApplication;

public class BluebirdApplication extends MultiDexApplication {
    public void onCreate() {
        super.onCreate();
        // Bit value 2 in ApplicationInfo.flags is FLAG_DEBUGGABLE, which is set when the app is
        // built as debuggable.
        boolean isDebuggable = (getApplicationInfo().flags & 2) != 0;
    }
}

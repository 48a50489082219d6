package com.veldazo.gcm.client.receiver

import android.content.Context
import android.content.SharedPreferences

object FCMUtils {
    fun getRegistrationId(context: Context): String {
        getGCMPreferences(context)
        return "FIXME"
    }

    /**
     * Preferences named "GCMPrefs", private to this app, also written by the messaging service.
     */
    fun getGCMPreferences(
        context: Context
    ): SharedPreferences = context.getSharedPreferences(
        "GCMPrefs",
        Context.MODE_PRIVATE)
}

package com.veldazo.gcm.client.receiver

import android.content.Context
import android.content.SharedPreferences

object FCMUtils {
    /**
     * The token that the messaging service stored, "" before the first one.
     */
    fun getRegistrationId(context: Context): String {
        return getGCMPreferences(context).getString("registration_id", "")!!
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

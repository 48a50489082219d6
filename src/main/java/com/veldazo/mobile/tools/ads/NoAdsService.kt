/*
 * Tracks whether ads are turned off through a "noads" flag kept in two preference files. Reading
 * accepts true from either file, and saving sets true in both.
 */
package com.veldazo.mobile.tools.ads

import android.content.Context
import androidx.core.content.edit

object NoAdsService {

    fun hasNoAds(context: Context): Boolean {
        // the flag may be stored in either preference file
        return context.getSharedPreferences("GTS", Context.MODE_PRIVATE).getBoolean("noads", false)
                || context.getSharedPreferences("gamePref", Context.MODE_PRIVATE).getBoolean("noads", false)
    }

    fun saveNoAds(context: Context) {

        val v2prefs = context.getSharedPreferences("gamePref", Context.MODE_PRIVATE)
        val v1prefs = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)

        // Setting both files means a true result no longer depends on which file held the flag
        // before.
        v2prefs.edit {
            putBoolean("noads", true)
        }

        v1prefs.edit {
            putBoolean("noads", true)
        }

    }

}

/*
 * Persists one boolean sign-in flag in a private preference file, reading and writing it on the IO
 * dispatcher so callers may suspend from the main thread. Both functions use the same file and
 * key, so a value written here is what later reads return.
 */
package com.veldazo.mobile.support.google.common

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GPlusSupportUtils {

    private const val SIGNED_IN_TO_GOOGLE_PLUS_PREF = "signed_in_to_google_plus_pref"
    private const val GOOGLE_PLUS_SUPPORT_PREFS = "google_plus_support_prefs"

    suspend fun hasSignedInToGPlus(context: Context) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(GOOGLE_PLUS_SUPPORT_PREFS, Context.MODE_PRIVATE)
        // Returns false when the flag has never been written.
        return@withContext prefs.getBoolean(SIGNED_IN_TO_GOOGLE_PLUS_PREF, false)
    }

    suspend fun setSignedInToPlus(context: Context, connected: Boolean) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(GOOGLE_PLUS_SUPPORT_PREFS, Context.MODE_PRIVATE)
        // The ktx edit block applies rather than commits by default, so the in-memory value
        // changes at once while the disk write happens in the background.
        prefs.edit {
            putBoolean(SIGNED_IN_TO_GOOGLE_PLUS_PREF, connected)
        }
    }

}

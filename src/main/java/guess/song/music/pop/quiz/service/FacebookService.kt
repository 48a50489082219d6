/*
 * Stores and reads a notifications on/off flag in a private shared-preferences file, with both
 * calls run on the IO dispatcher.
 */
package guess.song.music.pop.quiz.service

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FacebookService {

    private const val PREFS_NAME = "facebook_service_prefs"

    suspend fun setNotifications(context: Context, on: Boolean) = withContext(Dispatchers.IO) {

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("notifications_on", on)
                .apply()
    }

    /**
     * Reports notifications as on when the flag has never been set.
     */
    suspend fun getAreNotificationsOn(context: Context): Boolean = withContext(Dispatchers.IO) {

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("notifications_on", true)
    }

}

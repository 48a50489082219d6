/*
 * Writes errors to Android's error log under the tag GTS.
 */
package guess.song.music.pop.quiz.service

import android.util.Log

fun Any?.logError(e: Throwable) {
    Log.e("GTS", toString(), e)
}

fun logError(message: String, e: Throwable) {
    Log.e("GTS", message, e)
}

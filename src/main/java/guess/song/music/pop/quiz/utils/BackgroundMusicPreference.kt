package guess.song.music.pop.quiz.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object BackgroundMusicPreference {
    /** Held by the sound toggles while they read the flag and store it, so the last write stores its latest value. */
    val writeLock = Mutex()

    suspend fun isBackgroundMusicEnabled(context: Context): Boolean {
        // Runs on the IO dispatcher because the first preferences access reads the file from disk.
        return withContext(Dispatchers.IO) {
            val sharedPrefs =
                context.getSharedPreferences("sound_settings", Context.MODE_PRIVATE)
            val isBackgroundMusicEnabled =
                sharedPrefs.getBoolean("is_background_music_enabled", true)
            return@withContext isBackgroundMusicEnabled
        }
    }

    suspend fun setBackgroundMusicEnabled(context: Context, enable: Boolean) {
        withContext(Dispatchers.IO) {
            val sharedPrefs =
                context.getSharedPreferences("sound_settings", Context.MODE_PRIVATE)
            // apply() updates memory at once and writes to disk asynchronously.
            sharedPrefs.edit().putBoolean("is_background_music_enabled", enable).apply()
        }
    }
}

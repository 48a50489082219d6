package guess.song.music.pop.quiz.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackgroundMusicPreference {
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

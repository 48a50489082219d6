package guess.song.music.pop.quiz.activities.main

import android.content.Context
import android.view.View
import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.utils.BackgroundMusicPreference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import cyrotro.song.music.pop.quiz.R

class SoundToggleOnClickListener(private val button: View, private val context: Context) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // The button image changes together with the in-memory flag, so it always shows the new
        // state.
        if (Config.isBackgroundMusicEnabled) {
            button.setBackgroundResource(R.drawable.btn_settings_sound_off)
            Config.isBackgroundMusicEnabled = false
        } else {
            button.setBackgroundResource(R.drawable.btn_settings_sound_on)
            Config.isBackgroundMusicEnabled = true
        }

        // The flag is read when the coroutine runs, under a shared lock, so the last write stores
        // the value the flag holds at that moment.
        GlobalScope.launch {
            BackgroundMusicPreference.writeLock.withLock {
                BackgroundMusicPreference.setBackgroundMusicEnabled(
                    context, Config.isBackgroundMusicEnabled
                )
            }
        }
    }
}

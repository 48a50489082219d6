package guess.song.music.pop.quiz.dialogs

import android.os.Bundle
import cyrotro.song.music.pop.quiz.R

/**
 * The "about" popup of the categories screen: how the game is played.
 */
class InfoDialog : GTSAlertDialog() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        setMessage(getString(R.string.info_dialog_message))
        setPositiveButton { dialog, _ -> dialog.dismiss() }
    }
}

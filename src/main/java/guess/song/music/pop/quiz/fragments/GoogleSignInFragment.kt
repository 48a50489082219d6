/*
 * Signs the player in to the games service and opens the achievements screen.
 * connectToGooglePlusAndShow checks a stored signed-in flag and the in-progress flag. If neither
 * is set, it starts the login popup behind a progress dialog; otherwise it opens achievements
 * directly when asked. A completed login stores the signed-in flag, notifies the listener and may
 * show achievements, while the other two callbacks clear the in-progress flag. Activity results
 * are passed on to the games service after the dialog is dismissed.
 */
package guess.song.music.pop.quiz.fragments

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.veldazo.mobile.support.google.base.BaseGamesService
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.sound.SoundUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import cyrotro.song.music.pop.quiz.R

class GoogleSignInFragment : Fragment() {

    private val soundUtils: SoundUtils by inject()

    var baseGamesService: BaseGamesService? = null

    /**
     * Set when a login starts and cleared when it fails or is cancelled, so calls made meanwhile skip
     * the login flow and only show achievements when asked.
     */
    private var isTransferingScores: Boolean = false
    var progDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built in onCreate, so onStop and the login methods dereference it with !!.
        baseGamesService = BaseGamesService.Builder(activity).build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        progDialog?.dismiss()
        baseGamesService?.onActivityResult(requestCode, resultCode, data) ?: Log.e("GTS", "base game service null")
    }

    override fun onStop() {
        super.onStop()
        baseGamesService!!.onStop()
    }

    fun connectToGooglePlusAndShow(whatToShow: Int, listener: OnSignedInToGooglePlusListener? = null): Job {
        return GlobalScope.launch (Dispatchers.Main) {
            // Example: if the signed-in flag is stored and whatToShow is SHOW_ACHIEVEMENTS, login
            // is skipped and achievements open; with any other value in that state, nothing
            // happens.
            if (!GPlusSupportUtils.hasSignedInToGPlus(activity!!) && !isTransferingScores) {
                connectToGooglePlus(whatToShow, listener)
            } else if (whatToShow == SHOW_ACHIEVEMENTS) {
                baseGamesService!!.showAchievements()
            }
        }
    }

    private fun connectToGooglePlus(whatToShow: Int, listener: OnSignedInToGooglePlusListener?) {
        // Set before the popup, so a second call during login takes the else branch instead of
        // starting another login.
        isTransferingScores = true

        progDialog = createSimpleProgressDialog(activity, getString(R.string.signing_in_to_gpgs_message))
        progDialog!!.show()

        baseGamesService!!.showLoginPopup({
            // Success work is posted to the main thread before it notifies the listener, dismisses
            // the dialog and opens achievements.
            GlobalScope.launch(Dispatchers.Main) {
                listener?.onSignedInToGooglePlus()
                progDialog!!.dismiss()

                // Storing the flag makes later calls skip the login popup.
                GPlusSupportUtils.setSignedInToPlus(activity!!, true)
                if (whatToShow == SHOW_ACHIEVEMENTS) {
                    baseGamesService!!.showAchievements()
                }
            }
        }, {
            isTransferingScores = false
            soundUtils.playSound(R.raw.pop_low)
            progDialog!!.dismiss()
        }, {
            isTransferingScores = false
            // This path dismisses the dialog only if it exists and is still on screen.
            progDialog?.let {
                if (it.isShowing)
                    it.dismiss()
            }
        }, true)
    }

    private fun createSimpleProgressDialog(context: Context?, message: String): ProgressDialog {
        val dialog = ProgressDialog(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        dialog.setMessage(message)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnSignedInToGooglePlusListener {
        fun onSignedInToGooglePlus()
    }

    companion object {
        /**
         * Only this value opens achievements; any other value just signs in.
         */
        val SHOW_ACHIEVEMENTS = 2
    }
}

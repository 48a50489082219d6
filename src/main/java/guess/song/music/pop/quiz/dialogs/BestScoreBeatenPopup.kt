/*
 * Shows a dialog telling the user that another player beat a best score, filled from a serialized
 * MessageData that callers must put in the fragment arguments under "message_data" before the view
 * is created. The host activity captured in onAttach is later used to launch RoundActivity from
 * the rematch button. Rematch searches the category list for the message's category id and starts
 * a round in it. The notification-off button turns notifications off in the background and closes
 * the dialog at once.
 */
package guess.song.music.pop.quiz.dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import guess.song.music.pop.quiz.activities.RoundActivity
import guess.song.music.pop.quiz.fcm.PlayerMessageHandler.MessageData
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.FacebookService
import guess.song.music.pop.quiz.utils.BitmapUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import cyrotro.song.music.pop.quiz.R

class BestScoreBeatenPopup : DialogFragment() {

    /**
     * Assigned in onCreateView, so the click handlers can read it only after the view exists.
     */
    private lateinit var data: MessageData
    /**
     * Holds the host passed to onAttach; inside this class the name refers to this field rather
     * than to getActivity().
     */
    private lateinit var activity: Activity

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must run before the dialog's content is set, which has not happened yet when
        // onCreateView is called.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = inflateView(inflater, container)

        data = arguments!!.getSerializable("message_data") as MessageData

        // The picture is looked up by the key "popup_" plus the player id; for example, player 42
        // reads "popup_42".
        view.findViewById<ImageView>(R.id.profile_image).setImageBitmap(BitmapUtils.loadUserCircleFromStorage(getActivity()!!, "popup_${data.playerId}"))
        view.findViewById<TextView>(R.id.user).text = data.playerName
        view.findViewById<TextView>(R.id.city).text = data.categoryName
        // The title shows the score plus one; a score of 9 is shown as 10.
        view.findViewById<TextView>(R.id.title).text = (data.score + 1).toString()

        view.findViewById<View>(R.id.close_button).setOnClickListener { dismiss() }

        view.findViewById<View>(R.id.rematch).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Stops at the first category whose id matches; if none matches, nothing is
                    // started. Any exception is only logged under the tag "GTS".
                    for (cat in CategoryServiceNew.getAllCategories()) {
                        if (cat.id == data.categoryId) {
                            val intent = Intent(activity, RoundActivity::class.java)
                            intent.putExtra("category", cat)
                            // If a RoundActivity is already in the task, the activities above it
                            // are cleared and that instance receives the intent instead of a new
                            // one being created.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity.startActivity(intent)
                            activity.overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
                            break
                        }
                    }
                } catch (e: Exception) {
                    Log.e("GTS", e.message, e)
                }
            }
        }

        view.findViewById<View>(R.id.notification_off_button).setOnClickListener {
            GlobalScope.launch(Dispatchers.IO) {
                FacebookService.setNotifications(requireContext(), false)
            }
            // Runs immediately, without waiting for the notification setting to be saved.
            dismiss()
        }

        val colorDrawable = ColorDrawable(Color.BLACK)
        // Alpha 0 makes the window background fully transparent, so only the layout's own drawing
        // is visible.
        colorDrawable.alpha = 0

        val window = dialog!!.window
        window!!.setBackgroundDrawable(colorDrawable)

        return view
    }

    internal fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.best_score_beaten_popup, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

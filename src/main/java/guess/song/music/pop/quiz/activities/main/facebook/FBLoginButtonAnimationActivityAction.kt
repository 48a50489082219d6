/*
 * Shows and animates a login button while the user is not logged in, driven by the host activity's
 * resume and pause callbacks. On resume, a coroutine on the main thread cancels the animation
 * thread and hides the button if the user is logged in, or shows the button and starts a fresh
 * thread otherwise. Pause and cancelAnimation cancel the current thread without clearing the
 * field.
 */
package guess.song.music.pop.quiz.activities.main.facebook

import android.app.Activity
import android.view.View
import com.veldazo.mobile.tools.activities.BaseActivityAction
import com.garbevik.facebook.support.android.FacebookSupportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class FBLoginButtonAnimationActivityAction(activity: Activity, button2Animate: View) : BaseActivityAction(activity) {
    /**
     * Held weakly and shared with the thread, so the view can be collected and get() may return
     * null.
     */
    private val buttonRef: WeakReference<View?> = WeakReference(button2Animate)
    private var fBLoginButtonAnimationThread: FBLoginButtonAnimationThread? = null

    override fun onResumeAction() {
        GlobalScope.launch(Dispatchers.Main) { // the coroutine runs using the Main dispatcher
            // Throws if the activity is gone by the time the coroutine runs.
            val activity = getActivity()!!

            if (FacebookSupportService.isLoggedInToFacebook(activity) &&
                fBLoginButtonAnimationThread != null) {
                fBLoginButtonAnimationThread!!.cancel()
                val button: View? = buttonRef.get()
                button?.let { button.visibility = View.GONE }
            }

            if (!FacebookSupportService.isLoggedInToFacebook(getActivity()!!.application)) {
                buttonRef.get()?.visibility = View.VISIBLE
                fBLoginButtonAnimationThread = FBLoginButtonAnimationThread(
                    getActivity()!!.applicationContext, buttonRef)
                fBLoginButtonAnimationThread!!.start()
            }
        }
    }

    override fun onPauseAction() {
        if (fBLoginButtonAnimationThread != null) {
            fBLoginButtonAnimationThread!!.cancel()
        }
    }

    fun cancelAnimation() {
        if (fBLoginButtonAnimationThread != null) {
            fBLoginButtonAnimationThread!!.cancel()
        }
    }
}

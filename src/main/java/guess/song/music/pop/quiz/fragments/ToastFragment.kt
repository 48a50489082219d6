/*
 * Shows short toasts for ShowToastEvent messages posted on the event bus. The fragment registers
 * with the bus in onResume and unregisters in onPause, so it receives events only between those
 * calls.
 */
package guess.song.music.pop.quiz.fragments

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.event.bus.ShowToastEvent
import com.squareup.otto.Subscribe

class ToastFragment : Fragment() {

    override fun onResume() {
        super.onResume()

        EventBus.register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.unregister(this)
    }

    @Suppress("unused")
    @Subscribe
    fun onShowToast(showToastEvent: ShowToastEvent) {
        // Lifecycle state is checked again at delivery time before the activity is used.
        if (isAdded && isResumed) {

            val context = activity ?: return

            // A resource id takes precedence: an event carrying both an id and a message shows the
            // resource string.
            val message: String? = if (showToastEvent.stringResourceId != null) {
                context.resources.getString(showToastEvent.stringResourceId!!)
            } else {
                showToastEvent.message
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

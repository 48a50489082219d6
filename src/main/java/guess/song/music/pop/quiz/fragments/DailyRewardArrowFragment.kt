/*
 * Shows an animated arrow when a daily reward can be claimed. onCreateView gets the reward service
 * and inflates the arrow hidden. Each onResume then launches a main-thread coroutine that waits
 * briefly and resets the rewards if the status is MISSED. It then either shows and animates the
 * arrow or hides it, depending on whether a reward is available.
 */
package guess.song.music.pop.quiz.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import com.veldazo.mobile.daily_reward.Status
import com.veldazo.mobile.daily_reward.service.RewardService
import guess.song.music.pop.quiz.factories.RewardServiceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cyrotro.song.music.pop.quiz.R

class DailyRewardArrowFragment : Fragment() {

    private var rewardService: RewardService? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set here and dereferenced with !! in onResume, which runs only after a view exists.
        rewardService = RewardServiceFactory.getInstance(activity)

        val rootView = inflater.inflate(R.layout.daily_reward_arrow, container, false)
        // The arrow stays hidden until the availability check in onResume shows it.
        rootView.visibility = View.GONE

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // With no view there is nothing to show or hide, so no check is launched.
        if (view == null)
            return

        GlobalScope.launch(Dispatchers.Main) {
            delay(100)

            // A missed day resets the reward sequence before availability is checked
            if (rewardService!!.getStatus() == Status.MISSED) {
                rewardService!!.resetRewards()
            }

            try {
                // The coroutine resumes after a delay, so the view is read again and the update
                // stops if it has been destroyed meanwhile.
                val view = view ?: return@launch

                if (rewardService!!.isRewardAvaiable()) {
                    view.visibility = View.VISIBLE
                    val anim = AnimationUtils.loadAnimation(activity, R.anim.main_arrow)

                    view.startAnimation(anim)

                } else {
                    // Clearing stops an animation started on an earlier resume before the arrow is
                    // hidden.
                    view.clearAnimation()
                    view.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Shows a daily-reward shop button that switches between a claimable state and a waiting state
 * with a live countdown. Availability is read from the reward service off the main thread, and the
 * result picks setOnRewardAvailable or setOnRewardNotAvailable on the main thread; each of these
 * rewires both clickable views and restyles the button. Claiming adds the reward's value to the
 * coin service and returns to the waiting state, whose polling loop switches back to the available
 * state once the service reports the reward ready. onResume repeats the check and resets the
 * rewards when the status is MISSED. Both services are set in onCreate, before any view method
 * reads them.
 */
package guess.song.music.pop.quiz.activities.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import com.veldazo.mobile.daily_reward.Status
import com.veldazo.mobile.daily_reward.service.RewardService
import com.veldazo.mobile.tools.commonutils.TimeUtils
import com.veldazo.mobile.tools.coroutines.CoroutineFragment
import com.veldazo.mobile.tools.sound.SoundUtils

import guess.song.music.pop.quiz.factories.RewardServiceFactory
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class DailyRewardShopFragment : CoroutineFragment() {

    /**
     * Resolved through Koin on first access, which here is a reward claim.
     */
    private val soundUtils: SoundUtils by inject()

    /**
     * Service that provides daily rewards functionality
     */
    internal var rewardService: RewardService? = null

    /**
     * Service that coordinates coin management
     */
    internal var coinsService: CoinsService? = null

    private var dialogView: View? = null

    private var buttonPriceBackground: View? = null
    private var buttonPrice: TextView? = null
    private var arrow: View? = null
    private var dailyRewardButton: View? = null
    private var h2: TextView? = null
    /**
     * Holds the running countdown loop so a new waiting state can cancel the old one first,
     * keeping at most one loop tied to this field.
     */
    private var countDownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rewardService = RewardServiceFactory.getInstance(activity);
        // Requires an attached activity, because activity!! throws when it is null.
        coinsService = CoinsServiceCryptographicFactory.getInstance(activity!!.applicationContext);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Passing false leaves adding the view to the container to the fragment host; the fields
        // below must be filled before the background check can touch them.
        dialogView = inflater.inflate(R.layout.product_button_daily_reward, container, false)

        buttonPriceBackground = dialogView!!.findViewById(R.id.btn_buy_extra_wrapper)
        buttonPrice = dialogView!!.findViewById(R.id.btn_buy_extra_text)
        arrow = dialogView!!.findViewById(R.id.trianagle)
        buttonPriceBackground = dialogView!!.findViewById(R.id.btn_buy_extra_wrapper)
        dailyRewardButton = dialogView!!.findViewById(R.id.shadow)
        h2 = dialogView!!.findViewById(R.id.btn_product_mid_line)

        // Availability is checked in the background and the button state is set once it is
        // known.
        launch(Dispatchers.IO) {
            showRewardAvailability()
        }

        return dialogView
    }

    /**
     * Touches views, so it must run on the main thread; both of its callers switch to
     * Dispatchers.Main first.
     */
    internal fun setOnRewardNotAvailable() {

        this.setTimeToLeft()

        buttonPrice?.setTextColor(Color.parseColor("#" + "FFFFFFFF"))
        buttonPrice?.setShadowLayer(0f, 0f, 0f, Color.parseColor("#" + "FFFFFFFF"))

        val clickListener = View.OnClickListener {
            Toast.makeText(activity, getString(R.string.daily_reward_play_everyday), Toast.LENGTH_SHORT).show()
        }
        buttonPriceBackground?.setOnClickListener(clickListener)
        dailyRewardButton?.setOnClickListener(clickListener)

        buttonPriceBackground?.setBackgroundResource(R.drawable.gray_button_bckg_4);
        buttonPrice?.setText(R.string.wait_cap);
        arrow?.clearAnimation()
        arrow?.visibility = View.GONE

        // Without this cancel, repeated calls, such as a claim followed by onResume, would leave
        // several loops polling and updating the countdown together.
        countDownJob?.cancel()
        countDownJob = launch(Dispatchers.Default) {
            var isRewardAvaiable = rewardService!!.isRewardAvaiable()
            // Polls every 500 ms and stops once the fragment is no longer visible or a newer loop
            // has started; onResume restarts the check through setRevardAvailability.
            while (isVisible && !isRewardAvaiable) {
                // Yield and delay are cancellation points, so cancelling countDownJob stops the
                // loop within one 500 ms step.
                yield()
                setTimeToLeft()
                delay(500)
                isRewardAvaiable = rewardService!!.isRewardAvaiable()
            }
            // Reached either when the reward becomes ready or when the fragment stops being
            // visible; only the first case changes the button.
            if (isRewardAvaiable) {
                withContext(Dispatchers.Main) {
                    setOnRewardAvailable()
                }
            }
        }
    }

    /**
     * Both clickable views share one listener, so a tap on either claims the reward.
     */
    internal fun setOnRewardAvailable() {
        buttonPrice?.setText(R.string.get_cap)
        buttonPrice?.setTextColor(Color.parseColor("#FFFFFF"))
        buttonPrice?.setShadowLayer(1f, 2f, 2f, Color.parseColor("#77000000"))
        h2?.setText(R.string.ready)

        val clickListener = View.OnClickListener {
            launch(Dispatchers.Main) {
                val reward = rewardService!!.getReward()
                // For example, a reward whose value is 50 adds 50 coins, plays the coin sound, and
                // then puts the button back into the waiting state with a fresh countdown.
                coinsService!!.add(reward.value)
                soundUtils.playSound(R.raw.coins_shake)
                setOnRewardNotAvailable()
            }
        }

        buttonPriceBackground?.setOnClickListener(clickListener);
        dailyRewardButton?.setOnClickListener(clickListener)

        buttonPriceBackground?.setBackgroundResource(R.drawable.orange_button_bckg_4)

        // Looks up the same id as the arrow field, so it animates the same view that
        // setOnRewardNotAvailable hides.
        val arrow = dialogView!!.findViewById<View>(R.id.trianagle)
        arrow.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shop_arrow))
        arrow.visibility = View.VISIBLE
    }

    /** Sets the button from the reward's availability, read off the main thread. */
    private suspend fun showRewardAvailability() {
        val isRewardAvaiable = rewardService!!.isRewardAvaiable()
        withContext(Dispatchers.Main) {
            if (isRewardAvaiable) {
                setOnRewardAvailable()
            } else {
                setOnRewardNotAvailable()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setRevardAvailability()
    }

    /**
     * The button is updated before the status check, so a MISSED reset happens after the first
     * display, inside the same IO coroutine.
     */
    fun setRevardAvailability(): Job = launch(Dispatchers.IO){

        showRewardAvailability()

        val status = rewardService!!.getStatus()
        if (Status.MISSED == status) {
            rewardService!!.resetRewards()
        }

    }

    /**
     * Each call starts its own main-thread update; the polling loop calls it every 500 ms,
     * refreshing the countdown about twice a second.
     */
    private fun setTimeToLeft() {
        launch(Dispatchers.Main) {
            // Writes to the same view that setOnRewardAvailable fills with the ready text, so the
            // countdown replaces it while waiting.
            val textView = dialogView!!.findViewById<View>(R.id.btn_product_mid_line) as TextView
            val nextRewardDelay = rewardService!!.timeToNextReward()
            val niceCountdownTime = TimeUtils.getNiceCountdownTime(nextRewardDelay, activity)
            textView.setText(niceCountdownTime)
        }
    }


}

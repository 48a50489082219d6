/*
 * Shows the player's coin balance in a text view and animates when it grows. On resume and on bus
 * events, updateView reads the balance from CoinsService and writes it to the view. It also
 * compares the balance with the last shown amount kept in "GTS" preferences and, on a rise with
 * the shake flag set, plays a jump, a toast and a sound, then clears the flag. When logged into
 * Facebook, a capping event limits server coin sync, which loads the profile and then pushes coins
 * through ServerSynchronizationService.
 */
package guess.song.music.pop.quiz.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import com.veldazo.mobile.tools.capping.CappingEvent
import com.veldazo.mobile.tools.coroutines.CoroutineFragment
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.core.FacebookUser
import com.garbevik.shop.event.OnCoinsAddedEvent
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.ServerSynchronizationService

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class CoinsFragment : CoroutineFragment() {

    private var coinsTextView: TextView? = null
    private val coinsService  by inject<CoinsService>()
    private val soundUtils  by inject<SoundUtils>()
    private val serverSynchronizationService  by inject<ServerSynchronizationService>()
    private val sharedPreferences by lazy { requireContext().getSharedPreferences("GTS", Context.MODE_PRIVATE) }

    companion object {
        /**
         * The write runs on an IO coroutine, so a read made right after this call may still return
         * the old value.
         */
        fun setShakeCloudIfCoinsAdded(context: Context, value: Boolean) {
            GlobalScope.launch(Dispatchers.IO) {
                context.getSharedPreferences("GTS", Context.MODE_PRIVATE).edit().putBoolean("shakeCloudIfCoinsAdded", value)
                        .apply()
            }
        }

        /**
         * Defaults to false, so no shake happens until some caller has stored true.
         */
        fun getShakeCloudIfCoinsAdded(context: Context): Boolean = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
                .getBoolean("shakeCloudIfCoinsAdded", false)
    }

    override fun onStart() {
        super.onStart()
        // Registered from onStart to onStop, so the @Subscribe handlers below get events only
        // while the fragment is started.
        EventBus.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.unregister(this)
    }

    /**
     * -1 means no amount has been shown yet, and updateView then skips the gain animation because
     * it has no baseline.
     */
    private fun getLastSavedCoins(): Int {
        return sharedPreferences.getInt("coins_fragment_showd_coins_ammount", -1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.money_fragment, container, false)
        coinsTextView = layout.findViewById<View>(R.id.coins_textview) as TextView
        return layout
    }

    override fun onResume() {
        super.onResume()
        trySynchronizeCoinsAndUpdateTextView(true)
    }

    /**
     * Refreshes the view from local data at once, then decides off the main thread whether to sync
     * with the server.
     */
    private fun trySynchronizeCoinsAndUpdateTextView(shakeCloudIfNewCoinsAdded: Boolean) {
        updateView(shakeCloudIfNewCoinsAdded)
        launch(Dispatchers.IO) {
            val isLoggedIn = FacebookSupportService.isLoggedInToFacebook(activity!!)
            if (isLoggedIn) {
                // Set to one use per 600 seconds under "server_coins_sync", skipping no first
                // usages; the sync runs only when canBeUsedAndIncreaseUsage returns true.
                val coinsSynchronizationCapping = CappingEvent.Builder()
                        .setEventName("server_coins_sync")
                        .setDuration(600L)
                        .setTimeUnit(TimeUnit.SECONDS)
                        .setTimes(1)
                        .skipFirstUsages(0)
                        .create()
                val canBeSynced = coinsSynchronizationCapping.canBeUsedAndIncreaseUsage(activity!!.applicationContext)
                if (canBeSynced) {
                    syncCoinsWithServerAndUpdateView()
                }
            }
        }
    }

    /**
     * Calls updateView(true) after syncCoinsWithServer returns, so coins from the server may
     * trigger the gain animation.
     */
    private suspend fun syncCoinsWithServerAndUpdateView() {
        syncCoinsWithServer()
        updateView(true)

    }

    /**
     * Only requests the profile; the coin sync itself runs in the listener callback, and only when
     * the Facebook id is neither empty nor "0".
     */
    internal suspend fun syncCoinsWithServer(): Unit = withContext(Dispatchers.IO) {

        // requireContext throws if the fragment is not attached when this line runs.
        val appContext = requireContext()
        serverSynchronizationService.getFacebookProfile(object : ServerSynchronizationService.OnProfileLoadedListener {
            override fun onProfileLoaded(profile: FacebookUser) {
                val facebookId = FacebookSupportService.getFacebookId(appContext)
                if (facebookId != "" && facebookId != "0") {
                    serverSynchronizationService.synchronizeCoins(coinsService, facebookId)
                }
            }
        })
    }

    /**
     * Lets other code force a refresh, with the event choosing whether a gain may shake the view.
     */
    @Subscribe
    fun onUpdateCoinsViewEvent(updateCoinsViewEvent: UpdateCoinsViewEvent) {
        updateView(updateCoinsViewEvent.shakeCloudIfCoinsGained)
    }

    fun updateView(shakeCloudIfCoinsGained: Boolean) {
        // Does nothing when detached; the coroutine below uses this captured activity for
        // preferences, animation and the toast.
        val fragmentActivity = activity ?: return

        launch(Dispatchers.Main) {

            val latestCoins = coinsService.getCoins()
            val previousShowdCoins = getLastSavedCoins()
            val animatedCoinsForText = latestCoins.toString()

            setCoinsToTextView(animatedCoinsForText)

            val shakeCloudIfCoinsAdded: Boolean = getShakeCloudIfCoinsAdded(fragmentActivity)
            // Example: stored 100, now 150, flag true and shaking allowed gives a jump and a toast
            // formatted with 50; a stored -1 or 150 only updates the text.
            if (shakeCloudIfCoinsGained && previousShowdCoins != -1 && latestCoins > previousShowdCoins && shakeCloudIfCoinsAdded) {
                // Started in GlobalScope, so this sync is not tied to the fragment's lifecycle.
                GlobalScope.launch {
                    syncCoinsWithServer()
                }
                // Cleared so that each stored true gives one shake; later gains only update the
                // text until the flag is set again.
                setShakeCloudIfCoinsAdded(fragmentActivity, false)
                val anim = AnimationUtils.loadAnimation(fragmentActivity, R.anim.jump);
                view!!.startAnimation(anim);

                val string = getString(R.string.in_app_shop_coins_added_text)
                val format = String.format(string, latestCoins - previousShowdCoins)
                Toast.makeText(fragmentActivity, format, Toast.LENGTH_SHORT).show()
                soundUtils.playSound(R.raw.coins_shake)
            }

            // Saved on every pass, so the next comparison starts from what is shown now, whether
            // or not the animation ran.
            saveLastSavedCoins(latestCoins)
        }
    }

    private fun saveLastSavedCoins(latestCoins: Int) {
        // Same "GTS" file and key that getLastSavedCoins reads.
        val sharedPreferences = activity!!.getSharedPreferences("GTS", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("coins_fragment_showd_coins_ammount", latestCoins).apply()
    }

    private fun setCoinsToTextView(animatedCoinsForText: String) {
        coinsTextView!!.text = animatedCoinsForText
    }

    @Subscribe
    fun onCoinsAdded(onCoinsAddedEvent: OnCoinsAddedEvent) {
        if (!isAdded) {
            return //fragment is no longer attached
        }
        // Runs in this fragment's coroutine scope; after the sync the view refreshes with shaking
        // allowed.
        launch {
            syncCoinsWithServerAndUpdateView()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Shows a settings button that slides a column of extra buttons (like, tweet, rate, web link,
 * sound, info, Facebook logout, ad consent) out of and back into itself. onCreateView collects
 * these views in `buttons`, then drops the ones that do not apply, from both the list and the
 * layout, based on Facebook login, saved country code, GDPR rules and no-ads status. `areVisible`
 * records which way the settings button toggles next. The fragment is on the EventBus only between
 * onResume and onPause, so purchase events arrive only while it is resumed.
 * setOnFacebookLogoutListener must be called before the logout button is tapped, because the
 * listener field is lateinit.
 */
package guess.song.music.pop.quiz.activities.main

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.veldazo.mobile.consent.RequestShowConsentFormEvent
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.animations.InvisibleViewOnEndAnimationListener
import com.veldazo.mobile.tools.animations.ShowOnStartAnimationListener
import com.veldazo.mobile.tools.commonutils.ThreadUtils
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.android.OnFacebookLogoutListener
import com.garbevik.shop.defaultimpl.NoAdsPurchasedEvent
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.utils.ConfigUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class SettingsFragment : Fragment() {

    private val soundUtils by inject<SoundUtils>()
    private lateinit var settingsButton: View
    private lateinit var facebookLogoutButton: View
    private lateinit var onFacebookLogoutListener: OnFacebookLogoutListener
    /**
     * True after showSettings and false after hideButtons(); the settings button reads it to
     * decide which of the two to run.
     */
    private var areVisible: Boolean = false

    private lateinit var adConsentButton: View

    public override fun onResume() {
        super.onResume()
        EventBus.register(this)
    }

    public override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        BugsService.log("SettingsFragment.onCreateView")
        val rootView = inflater.inflate(R.layout.main_settings_fragment, container, false) as ViewGroup
        // runBlocking makes onCreateView wait for the whole block, including the IO lookup below,
        // so the view is returned only after the unused buttons have been removed.
        runBlocking {
            BugsService.log("SettingsFragment.onCreateView.runBlocking")
            val likeButton = rootView.findViewById<View>(R.id.settings_like)
            val rateButton = rootView.findViewById<View>(R.id.settings_rate)
            val tweetButton = rootView.findViewById<View>(R.id.settings_tweet)
            val purchaseStuffButton = rootView.findViewById<View>(R.id.settings_purchasing)
            adConsentButton = rootView.findViewById<View>(R.id.settings_ad_consent)
            val settingsToggleButton = rootView.findViewById<View>(R.id.settings_sound)
            val infoButton = rootView.findViewById<View>(R.id.settings_info)
            facebookLogoutButton = rootView.findViewById<View>(R.id.settings_facebook_log_out)
            facebookLogoutButton.setOnClickListener { _ ->
                val dialogFragment = FacebookLogoutFragmentDialog.newInstance(onFacebookLogoutListener)
                dialogFragment.setLogoutButton(this@SettingsFragment.facebookLogoutButton)
                fragmentManager?.let { dialogFragment.show(it, "dialog") }
            }
            // Posts a request for the consent form, then collapses the buttons 300 ms later on a
            // background timer.
            adConsentButton.setOnClickListener { _ ->
                soundUtils.playSound(R.raw.pop_low)
                EventBus.post(RequestShowConsentFormEvent())
                hideButtons(300)
            }


            // Sets the starting sound icon from the stored setting; SoundToggleOnClickListener
            // later gets the same view so it can change the icon.
            if (Config.isBackgroundMusicEnabled) {
                settingsToggleButton.setBackgroundResource(R.drawable.btn_settings_sound_on)
            } else {
                settingsToggleButton.setBackgroundResource(R.drawable.btn_settings_sound_off)
            }

            settingsButton = rootView.findViewById<View>(R.id.settings)
            // Shared by the settings button and InfoOnClickListener: plays a click, then hides the
            // buttons if they are shown, or shows them otherwise.
            val settingsButtonListener = View.OnClickListener { _ ->
                soundUtils.playSound(R.raw.pop_low)
                if (areVisible) {
                    hideButtons()
                } else {
                    showSettings()
                }
            }
            likeButton.setOnClickListener(LikeOnClickListener(activity!!))
            tweetButton.setOnClickListener(TweetOnClickListener(activity))
            rateButton.setOnClickListener(
                RateOnClickListener(
                    activity!!.supportFragmentManager,
                    activity
                )
            )

            settingsToggleButton.setOnClickListener(
                SoundToggleOnClickListener(
                    settingsToggleButton,
                    activity!!.applicationContext
                )
            )
            infoButton.setOnClickListener(
                InfoOnClickListener(
                    activity!!.supportFragmentManager,
                    settingsButtonListener
                )
            )
            // Plays a click, then opens a fixed URL with ACTION_VIEW in whatever app handles it.
            purchaseStuffButton.setOnClickListener { _ ->
                soundUtils.playSound(R.raw.pop_low)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://privacy-policy.example/full-legal")
                )
                startActivity(intent)
            }

            // This order is the order in which show and hide animations start; each pruning step
            // below must remove a button from this list and from rootView together.
            buttons.addAll(
                arrayOf(
                    tweetButton,
                    purchaseStuffButton,
                    rateButton,
                    likeButton,
                    settingsToggleButton,
                    infoButton,
                    facebookLogoutButton,
                    adConsentButton
                )
            )

            settingsButton.setOnClickListener(settingsButtonListener)

            // Keeps exactly one of logout and rate: a logged-in user loses the rate button, and a
            // logged-out user loses the logout button.
            val isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook(requireContext())
            if (!isLoggedInToFacebook) {
                buttons.remove(facebookLogoutButton)
                rootView.removeView(facebookLogoutButton)
            } else {
                buttons.remove(rateButton)
                rootView.removeView(rateButton)
            }

            // The comparison ignores case, so "us" also keeps the info button, while any other
            // code, or none saved, removes it.
            if (!"US".equals(ConfigUtils.getLastSavedCountyCode(activity), true)) {
                buttons.remove(infoButton)
                rootView.removeView(infoButton)
            }

            // Example: a logged-in user in a GDPR country without no-ads keeps the consent button;
            // rate was already removed above, so this second remove finds nothing in the list.
            val hasNoAds = withContext(Dispatchers.IO) { NoAdsService.hasNoAds(requireContext()) }
            if (GDPDCountryChecker.isGDPDApplicable(requireContext()) && !hasNoAds) {
                buttons.remove(rateButton)
                rootView.removeView(rateButton)
            } else {
                buttons.remove(adConsentButton)
                rootView.removeView(adConsentButton)
            }
            // Runs last, so the first-run preview shows only the buttons left after pruning.
            showForAWhileIfItIsFirstRun()
            BugsService.log("SettingsFragment.onCreateView.runBlocking >> end")
        }
        BugsService.log("SettingsFragment.onCreateView >> end")
        return rootView
    }

    /**
     * Called through the EventBus while the fragment is resumed; it removes the consent button,
     * which no longer applies after a purchase.
     */
    @Subscribe
    fun `onNoAdsPurchasedEvent`(event: NoAdsPurchasedEvent) {
        // If the fragment has no view or activity at this point, the exception is logged under
        // "GTS" and the toast is skipped.
        try {
            buttons.remove(adConsentButton)
            val view = this.view as ViewGroup
            view.removeView(adConsentButton)
            Toast.makeText(
                requireActivity(), "You've already purchased this item!",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Log.e("GTS", e.message, e)
        }
    }

    /**
     * Holds the collapsible buttons in layout order and is read by both show and hide; it is only
     * filled in onCreateView.
     */
    private val buttons = ArrayList<View>()

    // Hides the buttons after the given delay, if the fragment is still shown
    internal fun hideButtons(delay: Int) {
        // Sleeps on a separate thread so the UI thread is not blocked. It gives up if the fragment
        // lost its activity or stopped being visible, and it hides on the UI thread because views
        // may only be touched there.
        val thread = Thread {
            ThreadUtils.sleep(delay)
            val activity = activity ?: return@Thread
            if (!isVisible) {
                return@Thread
            }
            activity.runOnUiThread {
                hideButtons()
            }
        }
        thread.start()
    }

    /**
     * Shows all buttons once, on the first run ever, and schedules them to hide after 3500 ms.
     */
    internal fun showForAWhileIfItIsFirstRun() {
        val thread = Thread {
            val activity = activity!!
            val settings = activity.getSharedPreferences("GTS", Context.MODE_PRIVATE)
            // The flag defaults to true, so the first call finds it missing, stores false, and
            // goes on; every later call returns here.
            if (settings.getBoolean("first_run", true)) {
                settings.edit().putBoolean("first_run", false).apply()
            } else {
                return@Thread
            }
            activity.runOnUiThread {
                for (button in buttons) {
                    button.visibility = View.VISIBLE
                }
            }
            hideButtons(3500)
        }
        thread.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    internal fun hideButtons() {
        for (button in buttons) {
            hideButton(button)
        }
        areVisible = false
    }

    private fun hideButton(button: View) {
        // yDiff is the distance from the button's top edge to the settings button's top edge.
        // Example: settings at 800 px and the button at 500 px give 300, so the button slides 300
        // px down onto the settings button over 400 ms.
        val yDiff = settingsButton.top - button.top
        val settingsTransitionUp = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.ABSOLUTE, yDiff.toFloat()
        )
        settingsTransitionUp.interpolator = AccelerateInterpolator()
        settingsTransitionUp.duration = 400
        settingsTransitionUp.setAnimationListener(InvisibleViewOnEndAnimationListener(button))
        button.startAnimation(settingsTransitionUp)
    }

    internal fun showSettings() {
        for (button in buttons) {
            showButton(button)
        }
        areVisible = true
    }

    private fun showButton(button: View) {
        val yDiff = settingsButton.top - button.top
        // This runs the hide motion in reverse: it starts yDiff away, over the settings button,
        // and ends at the button's own position.
        val settingsTransitionUp = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, yDiff.toFloat(),
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        // Made visible before the animation starts so it can be drawn while sliding out.
        button.visibility = View.VISIBLE
        settingsTransitionUp.interpolator = AccelerateInterpolator()
        settingsTransitionUp.duration = 400
        settingsTransitionUp.setAnimationListener(ShowOnStartAnimationListener(button))
        button.startAnimation(settingsTransitionUp)
    }

    fun setOnFacebookLogoutListener(onFacebookLogoutListener: OnFacebookLogoutListener) {
        this.onFacebookLogoutListener = onFacebookLogoutListener
    }

    class FacebookLogoutFragmentDialog : DialogFragment() {
        /**
         * Held in plain fields rather than in the arguments bundle; the ?. calls below skip them
         * when they are null.
         */
        private var onFacebookLogoutListener: OnFacebookLogoutListener? = null
        private var logoutButton: View? = null

        fun setOnFacebookLogoutListener(onFacebookLogoutListener: OnFacebookLogoutListener) {
            this.onFacebookLogoutListener = onFacebookLogoutListener
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val arguments = arguments!!
            val title = arguments.getInt("title")
            val builder = AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            // On "yes", the dialog hides the logout button, stores false for
            // "wasTotalScoreRecalculated_1" in the "GTS" preferences, dismisses itself and only
            // then calls the listener.
            builder.setTitle(title)
                .setPositiveButton(R.string.yes) { _, _ ->
                    logoutButton?.visibility = View.GONE
                    activity!!.getSharedPreferences("GTS", 0)
                        .edit()
                        .putBoolean("wasTotalScoreRecalculated_1", false)
                        .apply()
                    dismiss()
                    onFacebookLogoutListener?.onFacebookLogout()
                }
                .setNegativeButton(R.string.no) { _, _ -> dismiss() }
            return builder.create()
        }

        fun setLogoutButton(logoutButton: View) {
            this.logoutButton = logoutButton
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {

            /**
             * Stores only the title string resource in the arguments, which onCreateDialog reads
             * with `!!`; the listener is set directly on the new instance.
             */
            fun newInstance(onFacebookLogoutListener: OnFacebookLogoutListener): FacebookLogoutFragmentDialog {
                val frag = FacebookLogoutFragmentDialog()
                val args = Bundle()
                args.putInt("title", R.string.facebook_logout_dialog_question)
                frag.arguments = args
                frag.setOnFacebookLogoutListener(onFacebookLogoutListener)
                return frag
            }
        }
    }
}

/*
 * Asks the user to rate the app in a store, and records in the "RateDialog" preferences that they
 * did. Callers go through tryShow, which returns early on small screens, when the app is already
 * marked rated, within a day of the first recorded check, or after a recorded app failure. Only
 * then does it consult a weekly capping event, which allows one showing per seven days. Both rate
 * views share one click handler that works on a new thread: it marks the app rated and opens the
 * store page for the current build environment. Analytics events record the show, OK and cancel
 * outcomes.
 */
package guess.song.music.pop.quiz.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.veldazo.mobile.tools.capping.CappingEvent
import com.veldazo.mobile.tools.commonutils.ApplicationUtils
import com.veldazo.mobile.tools.commonutils.DeviceUtils
import com.veldazo.mobile.tools.counter.BasicCounterServiceFactory
import com.veldazo.mobile.tools.google.analytics.AnalyticsUtils
import com.veldazo.mobile.tools.sound.SoundUtils

import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class RateDialog : DialogFragment() {
    /**
     * Resolved lazily through Koin on first use.
     */
    private val soundUtils: SoundUtils by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rate_dialog_popup, container, false)!!

        val rateButton1 = view.findViewById<View>(R.id.rate)
        val rateButton2 = view.findViewById<View>(R.id.rateText)
        val cancelButton = view.findViewById<View>(R.id.cancelShare)

        // Fires each time the view is created, including when the fragment is recreated.
        AnalyticsUtils.fireEvent(activity!!, "Settings", "Rate", "Show", null)

        view.findViewById<TextView>(R.id.shareDialogText).text = getActivity()!!.getText(R.string.support_us)

        // The worker thread uses this context for the preferences write and the environment
        // lookup.
        val applicationContext = activity!!.applicationContext

        // When the store intent is null because the fragment has no activity, nothing is started
        // and no OK event is sent, but the app is still marked as rated.
        val onClick = View.OnClickListener {
            val thread = Thread {
                soundUtils.playSound(R.raw.pop_low)
                setAppRated(applicationContext, true)
                val intent: Intent?
                // Environment 2 is the Amazon store build
                intent = when {
                    ApplicationUtils.getEnvironment(applicationContext) == 2 -> openAmazonMarket()
                    else -> openAndroidMarket()
                }
                if (intent != null) {
                    startActivity(intent)
                    AnalyticsUtils.fireEvent(requireActivity(), "Settings", "Rate", "OK", null)
                }
            }
            thread.start()
        }
        rateButton1.setOnClickListener(onClick)
        rateButton2.setOnClickListener(onClick)

        cancelButton.setOnClickListener {
            soundUtils.playSound(R.raw.pop_low)
            AnalyticsUtils.fireEvent(activity!!, "Settings", "Rate", "Cancel", 0L)
            dismiss()
        }

        val colorDrawable = ColorDrawable(Color.BLACK)
        colorDrawable.alpha = 0

        val alertDialog = dialog!!.window
        alertDialog!!.setBackgroundDrawable(colorDrawable)

        val window = dialog!!.window
        window!!.attributes.windowAnimations = R.style.popup_animations
        return view
    }

    /**
     * Returns null when detached; otherwise it returns a view intent for this package's store
     * page, built from the activity's package name.
     */
    private fun openAmazonMarket(): Intent? {
        val intent = Intent(Intent.ACTION_VIEW)
        if (activity != null) {
            intent.data = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activity!!.packageName)
            return intent
        }
        return null
    }

    private fun openAndroidMarket(): Intent? {
        val intent = Intent(Intent.ACTION_VIEW)
        if (activity != null) {
            intent.data = Uri.parse("market://details?id=" + activity!!.packageName)
            return intent
        }
        return null
    }

    /**
     * Exceptions from showing, such as an IllegalStateException when the host's state is already
     * saved, are swallowed, so tryShow never throws here.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            // failures to show the dialog are ignored
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val PREFS_NAME = "RateDialog"
        val PREF_WAS_APP_RATED = "was_app_rated"
        /**
         * Despite its name, this key stores the first-run timestamp in milliseconds, not a count.
         */
        val PREF_TIMES_USED = "times_used"

        /**
         * The checks run in this order, so the capping event is reached only after every other
         * condition passes and the dialog stays hidden for good once the app is marked rated.
         */
        fun tryShow(context: Context, supportFragmentManager: FragmentManager, tag: String) {
            if (TextUtils.equals("small", DeviceUtils.getDeviceScreenSize(context))) {
                return
            }
            if (wasAppRated(context)) {
                return
            }
            if (!isAtLeastOneDayFromFirstRun(context)) {
                return
            }
            if (applicationCrashedInPast(context)) {
                AnalyticsUtils.fireEvent(context, "Settings", "Rate", "app_fail", 0L)
                return
            }

            // Allows one use of "rate_dialog_weekly" per 7 days; when it returns false, the dialog
            // is not shown.
            val canBeUsedAndIncreaseUsage = CappingEvent
                    .Builder()
                    .setEventName("rate_dialog_weekly")
                    .setDuration(7)
                    .setTimes(1)
                    .setTimeUnit(TimeUnit.DAYS)
                    .create()
                    .canBeUsedAndIncreaseUsage(context)
            if (canBeUsedAndIncreaseUsage) {
                val dialog = RateDialog()
                dialog.show(supportFragmentManager, tag)
            }
        }

        private fun applicationCrashedInPast(context: Context): Boolean {
            // Any count above zero on the "APP_FAIL" counter blocks the dialog.
            return BasicCounterServiceFactory.getInstance(context, "APP_FAIL").current > 0
        }

        /**
         * The first call finds no stored time (0), saves the current time and returns false. A
         * later call 25 hours after that gives 90,000,000 ms, which is more than 86,400,000 ms, so
         * it returns true. The comparison is strict, so exactly one day does not pass.
         */
        private fun isAtLeastOneDayFromFirstRun(context: Context): Boolean {
            var firstTime = getFirstTime(context)
            if (firstTime == 0L) {
                setFirstTime(context)
                firstTime = System.currentTimeMillis()
            }
            return (System.currentTimeMillis()
                    - firstTime) > TimeUnit.DAYS.toMillis(1)
        }

        private fun wasAppRated(context: Context): Boolean {
            // Mode 0 is Context.MODE_PRIVATE.
            return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_WAS_APP_RATED, false)
        }

        private fun setAppRated(context: Context, value: Boolean) {
            // apply() writes to disk asynchronously, while the in-memory value updates at once.
            context.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_WAS_APP_RATED, value).apply()
        }

        private fun getFirstTime(context: Context): Long {
            return context.getSharedPreferences(PREFS_NAME, 0).getLong(PREF_TIMES_USED, 0)
        }

        private fun setFirstTime(context: Context) {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putLong(PREF_TIMES_USED, System.currentTimeMillis()).apply()
        }
    }
}

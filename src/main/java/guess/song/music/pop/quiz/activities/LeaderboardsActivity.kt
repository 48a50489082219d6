/*
 * Shows a leaderboard with two tabs: a friends ranking, and an all-players ranking that can be
 * stepped month by month up to the newest month and one step past it to a view labelled ALL TIME.
 * onCreate reads the newest date from LeaderboardService, seeds previous, current and next
 * month/year fields from it, wires the date buttons and tab titles, and picks the starting tab.
 * Every tab change or month step goes through showFragment, which swaps fragments tagged by class
 * name in one container and uses currentActiveTabIndex to find the fragment to remove. Opening the
 * friends tab without a Facebook login shows a login popup; after login a player-and-friends sync
 * runs behind a progress dialog and the activity then restarts itself.
 */
package guess.song.music.pop.quiz.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.font.PimpTextView
import com.garbevik.facebook.support.android.FacebookSupportService
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.bravadex.caffeine.ViewUtils

import guess.song.music.pop.quiz.activities.fragments.LeaderboardAllRankFragment
import guess.song.music.pop.quiz.activities.fragments.LeaderboardFriendsRankFragment
import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.dialogs.FacebookLoginPopup
import guess.song.music.pop.quiz.service.ServerSynchronizationService

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class LeaderboardsActivity : AbstractActivityGTS() {

    private var calendar: Calendar? = null
    /**
     * Index into fragments of the tab now shown. showFragment reads it to find the fragment to
     * remove, so activateTab updates it only after the swap. It starts at 0 (TAB_FRIENDS) before
     * any fragment exists, so the first swap removes nothing.
     */
    private var currentActiveTabIndex: Int = 0
    private var leaderboardAllRankFragment: LeaderboardAllRankFragment? = null
    private var showNextDateButton: Boolean = false
    private var friendsWithScoreInCategory: Int = 0
    private var facebookLoginPopup: FacebookLoginPopup? = null
    private var facebookSyncProgressDialog: ProgressDialog? = null
    /**
     * Carries the 30-second auto-dismiss of the sync dialog; restartActivityWithFriendsTabActive
     * clears it before finishing.
     */
    private val syncDialogHandler = Handler()
    lateinit var monthBig: Array<String>
    lateinit var monthShort: Array<String>
    lateinit var allTabInactiveBckg: View
    lateinit var friendsTabInactiveBckg: View
    lateinit var textPrevMonth: PimpTextView
    lateinit var textCenterMonth: PimpTextView
    lateinit var textNextMonth: PimpTextView
    lateinit var textPrevYear: PimpTextView
    lateinit var textCenterYear: PimpTextView
    lateinit var textNextYear: PimpTextView

    lateinit var prevDateButton: LinearLayout
    lateinit var nextDateButton: LinearLayout
    /**
     * Zero-based month indexes into monthBig and monthShort, kept one apart (previous, current,
     * next). Each wraps between 0 and 11 while its matching year field moves by one.
     */
    var currentMonth: Int? = null
    var previousMonth: Int? = null
    var nextMonth: Int? = null
    var currentYear: Int = 0
    var previousYear: Int = 0
    var nextYear: Int = 0
    /**
     * Newest month and year with data. A currentMonth of maxMonth + 1 in maxYear is the state the
     * date bar labels ALL TIME.
     */
    var maxMonth: Int? = null
    var maxYear: Int = 0
    var leaderboardId: Int = 0
    /**
     * Index 0 holds the friends fragment and index 1 the all-rank fragment, matching TAB_FRIENDS
     * and TAB_ALL. The list is rebuilt on every month step.
     */
    val fragments = mutableListOf<Fragment>()
    private val serverSynchronizationService: ServerSynchronizationService by inject()
    private val leaderboardService: LeaderboardService by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboards)
        // The whole setup runs inside runBlocking, so onCreate does not return until this block
        // finishes on the main thread.
        runBlocking {
            leaderboardAllRankFragment = LeaderboardAllRankFragment()
            val today: Date
            showNextDateButton = true

            calendar = Calendar.getInstance()

            // A value of 0 means no stored date. A null result throws here because of the !!
            // operator.
            var lDate: Long = leaderboardService.getLongDate()!!

            if (lDate == 0L) {
                today = Date()
                lDate = today.time

                // The value returned here is not read, so on this pass the screen is seeded from
                // the device clock.
                leaderboardService.getDateFromServer()
            }

            calendar!!.timeInMillis = lDate

            // Calendar.MONTH is zero-based, matching the month array indexes.
            maxMonth = calendar!!.get(Calendar.MONTH)
            currentMonth = maxMonth
            // When maxMonth is 0, previousMonth starts at -1 and setMonth wraps it before use.
            // When maxMonth is 11, nextMonth starts at 12, which is never used as an index while
            // the next slot shows ALL TIME.
            previousMonth = currentMonth!! - 1
            nextMonth = currentMonth!! + 1

            maxYear = calendar!!.get(Calendar.YEAR)
            nextYear = maxYear
            // All three year fields start at maxYear; setMonth moves previousYear back one only
            // when the month wraps.
            previousYear = nextYear

            currentYear = previousYear

            monthBig = resources.getStringArray(R.array.month_big)
            monthShort = resources.getStringArray(R.array.month_short)

            val bundle = intent.extras
            // Both extras are required; the !! operator throws if the intent has no extras.
            leaderboardId = bundle!!.getInt("leaderboard")

            val bundleLeaderboardName = intent.extras
            val leaderboardName = bundleLeaderboardName!!.getString("leaderboardName")
            val leaderboardNameTextView = ViewUtils.findViewById<TextView>(this@LeaderboardsActivity, R.id.top_category_name)
            leaderboardNameTextView.text = leaderboardName

            val allTabTitle = findViewById<View>(R.id.all_tab_title)
            allTabInactiveBckg = findViewById(R.id.all_tab_title_inactive_bckg)
            val friendsTabTitle = findViewById<View>(R.id.friends_tab_title)
            friendsTabInactiveBckg = findViewById(R.id.friends_tab_title_inactive_bckg)

            textCenterMonth = findViewById(R.id.text_center_month)
            textPrevMonth = findViewById(R.id.text_prev_month)
            textNextMonth = findViewById(R.id.text_next_month)
            textCenterYear = findViewById(R.id.text_center_year)
            textNextYear = findViewById(R.id.text_next_year)
            textPrevYear = findViewById(R.id.text_prev_year)
            nextDateButton = findViewById(R.id.next_date_button)
            prevDateButton = findViewById(R.id.prev_date_button)

            // Must run after the month arrays and every date TextView are assigned, since it
            // writes to all of them.
            setMonth()

            allTabTitle.setOnClickListener { activateTab(TAB_ALL) }

            nextDateButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Moves all three months forward one step. Example with maxMonth 11: from
                        // the newest month, current becomes 12, previous 11 and next 13, which
                        // wraps to 1 with nextYear + 1.
                        nextMonth = nextMonth!! + 1

                        previousMonth = previousMonth!! + 1
                        currentMonth = currentMonth!! + 1

                        if (previousMonth!! > 11) {
                            previousMonth = 0
                            previousYear = previousYear + 1
                        }
                        textPrevMonth.text = monthShort[previousMonth!!]
                        textPrevYear.text = previousYear.toString()

                        if (nextMonth!! > 11) {
                            nextMonth = nextMonth!! - 12
                            nextYear = nextYear + 1
                        }
                        textNextMonth.text = monthShort[nextMonth!!]
                        textNextYear.text = nextYear.toString()

                        // The currentYear < maxYear guard keeps 12 unwrapped in the final year, so
                        // with maxMonth 11 the value 12 still matches maxMonth + 1 below and
                        // selects the ALL TIME state.
                        if (currentMonth!! > 11 && currentYear < maxYear) {
                            currentMonth = 0
                            currentYear = currentYear + 1
                        }
                        // Back at the newest month: the next slot shows the ALL TIME step instead
                        // of a real month.
                        if (currentMonth == maxMonth && currentYear == maxYear) {
                            textNextMonth.text = "ALL"
                            textNextYear.text = "TIME >"
                            textCenterMonth.text = monthBig[currentMonth!!]
                            textCenterYear.text = currentYear.toString()
                        } else if (currentMonth == maxMonth!! + 1 && currentYear == maxYear) {
                            textCenterMonth.text = "ALL"
                            textCenterYear.text = "TIME"
                            textPrevYear.text = previousYear.toString()
                            textPrevMonth.text = monthShort[previousMonth!!]
                            nextDateButton.visibility = View.GONE
                        } else {
                            if (currentMonth!! > 11) {
                                currentMonth = 0
                                textCenterYear.text = currentYear.toString()
                                currentYear = currentYear + 1
                            }
                            textCenterMonth.text = monthBig[currentMonth!!]
                            textCenterYear.text = currentYear.toString()
                        }
                        // The first call removes the fragment shown under the all-tab tag, and
                        // executePendingTransactions applies the removal at once. After the list
                        // is rebuilt for the new month, the second call finds no fragment with
                        // that tag and adds the new instance.
                        showFragment(TAB_ALL)
                        fragments.clear()
                        fragments.add(LeaderboardFriendsRankFragment.getFragment(leaderboardId))
                        fragments.add(LeaderboardAllRankFragment.getFragment(leaderboardId, currentMonth!!, currentYear, maxYear, maxMonth!!))
                        showFragment(TAB_ALL)
                    }
                }
            )

            prevDateButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Moves all three months back one step. Each wraps from -1 to 11 with its
                        // own year minus one.
                        nextMonth = nextMonth!! - 1
                        previousMonth = previousMonth!! - 1
                        currentMonth = currentMonth!! - 1

                        if (currentMonth!! < 0) {
                            currentMonth = 11
                            textCenterMonth.text = monthBig[currentMonth!!]
                            textCenterYear.text = currentYear.toString()
                            currentYear = currentYear - 1
                        }

                        // Sets the centre after any wrap, so it shows the already decremented
                        // year.
                        textCenterMonth.text = monthBig[currentMonth!!]
                        textCenterYear.text = currentYear.toString()

                        if (previousMonth!! < 0) {
                            previousMonth = 11
                            previousYear = previousYear - 1
                        }
                        textPrevMonth.text = monthShort[previousMonth!!]
                        textPrevYear.text = previousYear.toString()

                        if (nextMonth!! < 0) {
                            nextMonth = 11
                            nextYear = nextYear - 1
                        }
                        textNextMonth.text = monthShort[nextMonth!!]
                        textNextYear.text = nextYear.toString()

                        // Reached when stepping back from ALL TIME to the newest month. The next
                        // slot is relabelled and the hidden next button is shown again.
                        if (currentMonth == maxMonth && currentYear == maxYear) {
                            textNextMonth.text = "ALL"
                            textNextYear.text = "TIME"
                            nextDateButton.visibility = View.VISIBLE
                        }


                        showFragment(TAB_ALL)
                        fragments.clear()
                        fragments.add(LeaderboardFriendsRankFragment.getFragment(leaderboardId))
                        fragments.add(LeaderboardAllRankFragment.getFragment(leaderboardId, currentMonth!!, currentYear, maxYear, maxMonth!!))
                        showFragment(TAB_ALL)

                    }
                }
            )

            friendsTabTitle.setOnClickListener({ onFriendsTabClicked() })

            // The order must match TAB_FRIENDS = 0 and TAB_ALL = 1, since tabs index this list.
            fragments.add(LeaderboardFriendsRankFragment.getFragment(leaderboardId))
            fragments.add(LeaderboardAllRankFragment.getFragment(leaderboardId, currentMonth!!, currentYear, maxYear, maxMonth!!))

            friendsWithScoreInCategory = PlayerDAO(applicationContext).getCountOfPlayersWithScoreInCategory(leaderboardId)
            val loggedInToFacebook = FacebookSupportService.isLoggedInToFacebook(applicationContext)

            // The friends tab opens first only when Facebook is logged in and at least one player
            // has a score in this leaderboard. The month bar is hidden for that tab.
            if (loggedInToFacebook && friendsWithScoreInCategory > 0) {
                activateTab(TAB_FRIENDS)
                findViewById<View>(R.id.prev_next_navigation).visibility = View.GONE
            } else {
                activateTab(TAB_ALL)
            }
        }
    }

    /**
     * Fills the date bar for the starting state, where current equals the newest month. For
     * currentMonth 0, previousMonth would be -1, so it becomes 11 and previousYear drops by one
     * before indexing monthShort.
     */
    internal fun setMonth() {
        textCenterMonth.text = monthBig[currentMonth!!]
        textCenterYear.text = currentYear.toString()
        if (currentMonth == null || currentMonth != 0) {
            textPrevMonth.text = monthShort[previousMonth!!]
            textPrevYear.text = previousYear.toString()
        } else {
            previousMonth = 11
            previousYear = previousYear - 1
            textPrevMonth.text = monthShort[previousMonth!!]
            textPrevYear.text = previousYear.toString()
        }

        // The next slot starts as the ALL TIME step, because the view opens on the newest month.
        textNextMonth.text = "ALL"
        textNextYear.text = "TIME"
    }

    internal fun activateTab(index: Int) {
        // Runs before currentActiveTabIndex changes, so showFragment still removes the previous
        // tab's fragment.
        showFragment(index)
        if (index == TAB_FRIENDS) {
            // The inactive overlay is shown over the tab that is not selected. The month bar only
            // appears with the all-players tab.
            allTabInactiveBckg.visibility = View.VISIBLE
            friendsTabInactiveBckg.visibility = View.INVISIBLE
            findViewById<View>(R.id.prev_next_navigation).visibility = View.GONE
        } else {
            allTabInactiveBckg.visibility = View.INVISIBLE
            friendsTabInactiveBckg.visibility = View.VISIBLE
            findViewById<View>(R.id.prev_next_navigation).visibility = View.VISIBLE
        }
        currentActiveTabIndex = index
    }


    /**
     * index must be 0 or 1, the size of fragments. The old tab's fragment is removed; the
     * requested one is shown if already attached under its tag, or else taken from fragments and
     * added.
     */
    fun showFragment(index: Int) {
        val trans = supportFragmentManager.beginTransaction()
        val oldFragment = supportFragmentManager.findFragmentByTag(getSimpleName(currentActiveTabIndex))
        if (oldFragment != null) {
            trans.remove(oldFragment)
        }

        var newFragment: Fragment? = supportFragmentManager.findFragmentByTag(getSimpleName(index))
        if (newFragment == null) {
            newFragment = fragments[index]
            BugsService.log("LeaderboardActivity - adding ${getSimpleName(index)}")
            trans.add(R.id.leaderboard_fragment_container, newFragment, getSimpleName(index))
        } else {
            trans.show(newFragment)
        }
        // commitAllowingStateLoss lets this run after state is saved. executePendingTransactions
        // applies the change immediately, so the next tag lookup sees the result.
        trans.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
    }

    private fun getSimpleName(index: Int): String {
        // The tag is the fragment's class simple name, so the two tabs get distinct tags and a
        // rebuilt fragment of the same class reuses its tab's tag.
        return fragments[index].javaClass.simpleName
    }

    private fun onFriendsTabClicked() {
        GlobalScope.launch(Dispatchers.Main) {
            // Without a login the tab does not change; the popup appears instead.
            if (!FacebookSupportService.isLoggedInToFacebook(applicationContext)) {
                showFacebookLoginPopup()
            } else {
                activateTab(TAB_FRIENDS)
            }
        }
    }

    private fun showFacebookLoginPopup() {
        facebookLoginPopup = FacebookLoginPopup()
        // Only onSuccess acts. It dismisses the popup and starts the sync, whose listener
        // callbacks post their UI work to the main thread.
        facebookLoginPopup!!.setSessionCallback(object : FacebookCallback<Any> {
            override fun onSuccess(result: Any) {
                runOnUiThread {
                    facebookLoginPopup!!.dismiss()
                }
                serverSynchronizationService.syncPlayerInfoAndFriendsAsync(
                    object : ServerSynchronizationService.ServerSynchronizationListener {

                        override fun onSynchronizationStart() {
                            // The toast shows once per popup, because the shared flag is cleared
                            // at the first sync start.
                            if (wasLoginPopupDisplayed) {
                                wasLoginPopupDisplayed = false
                                runOnUiThread {
                                    Toast.makeText(applicationContext, resources.getString(R.string.facebook_logged_in_toast_text), Toast.LENGTH_LONG).show()
                                }
                            }
                            runOnUiThread { showFacebookSyncProgressDialog() }
                        }

                        override fun onPlayerSynchronizationFinished() {

                        }

                        // After the friends sync finishes, the screen restarts so it rebuilds with
                        // the synced data.
                        override fun onFacebookFriendsSynchronizationFinished() {
                            runOnUiThread {
                                runOnUiThread { restartActivityWithFriendsTabActive() }
                            }
                        }
                    })
            }

            // Cancel and error do nothing here, so the popup handles its own dismissal in those
            // cases.
            override fun onCancel() {}

            override fun onError(error: FacebookException) {}
        })
        val trans = supportFragmentManager.beginTransaction()
        trans.add(facebookLoginPopup!!, "facebook_login_popup")
        trans.commitAllowingStateLoss()
        // Set after the popup is committed. It lives in the companion object, so it is shared by
        // every instance of this activity.
        wasLoginPopupDisplayed = true
    }

    /**
     * Reuses this activity's own intent with an extra and a no-animation flag. It clears the
     * pending auto-dismiss and closes the sync dialog before finishing, so neither outlives this
     * instance. The overridePendingTransition(0, 0) calls around finish and startActivity suppress
     * both transitions.
     */
    fun restartActivityWithFriendsTabActive() {
        val intent = intent
        intent.putExtra("active_tab_friends", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        syncDialogHandler.removeCallbacksAndMessages(null)
        facebookSyncProgressDialog?.dismiss()
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun showFacebookSyncProgressDialog() {
        // 4: device-default dark dialog theme
        facebookSyncProgressDialog = ProgressDialog(this, 4)
        facebookSyncProgressDialog!!.setMessage(getString(R.string.synchronizing))
        // Showing a dialog on a finishing activity is skipped. In that case no auto-dismiss is
        // scheduled either.
        if (!this@LeaderboardsActivity.isFinishing) {
            facebookSyncProgressDialog!!.show()
            // Closes the dialog after 30 seconds if no restart has dismissed it first. Any
            // exception from dismiss is logged with the GTS tag and not rethrown.
            syncDialogHandler.postDelayed({
                if (facebookSyncProgressDialog!!.isShowing) {
                    try {
                        facebookSyncProgressDialog!!.dismiss()
                    } catch (e: Exception) {
                        Log.w("GTS", e.message, e)
                    }
                }
            }, 30000L)
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Plays the slide-right animation pair for leaving this screen.
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    companion object {
        /**
         * Tab indexes into fragments; they must match the order in which onCreate fills that list.
         */
        private val TAB_FRIENDS = 0
        val TAB_ALL = 1

        /**
         * Marks that a login popup was shown, so the next sync start shows the logged-in toast
         * once.
         */
        var wasLoginPopupDisplayed = false
    }
}

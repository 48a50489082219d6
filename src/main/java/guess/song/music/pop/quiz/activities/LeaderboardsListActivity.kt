/*
 * Shows the quiz's leaderboards as a list in a screen with a tappable error footer that retries
 * loading. On create, one main-thread coroutine fills allCategoriesIds and then calls
 * loadLeaderboardsList. That method fetches leaderboard infos for the device's country on IO and
 * hands them to onLeaderboardsListLoaded, which merges in entries for unlocked categories, filters
 * and sorts them, appends a Total entry and pushes the result into the adapter on the main thread.
 * A failed load fades the footer in and sets wasFooterAdded; the next successful load fades it
 * out. Separately, an IO coroutine syncs friends' scores at most once per ten minutes.
 */
package guess.song.music.pop.quiz.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import com.veldazo.mobile.leaderboards.domain.LeaderboardScore
import com.veldazo.mobile.leaderboards.domain.PositionInLeaderboard
import com.veldazo.mobile.leaderboards.service.LeaderboardInfoService
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.leaderboards.service.LeaderboardsOperationsListener
import com.veldazo.mobile.tools.animations.AnimationFactory
import com.veldazo.mobile.tools.animations.BasicAnimationListener
import com.veldazo.mobile.tools.geolocalization.GeolocalizationUtils
import com.garbevik.server.leaderboard.model.LeaderboardInfo

import guess.song.music.pop.quiz.adapters.LeaderboardsAdapter
import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.PlayerService
import guess.song.music.pop.quiz.service.ServerSynchronizationService

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class LeaderboardsListActivity : AbstractActivityGTS(), LeaderboardsOperationsListener {

    /**
     * Set whenever the error footer is shown, so that only the next successful load starts the
     * fade-out and clears the flag.
     */
    internal var wasFooterAdded = false

    internal lateinit var fadeoutAnim: Animation
    private lateinit var fadeInAnim: Animation

    private val serverSynchronizationService : ServerSynchronizationService by inject()
    private val leaderboardService : LeaderboardService by inject()


    internal lateinit var listAdapter: LeaderboardsAdapter

    internal lateinit var footerView: View

    internal val leaderboardInfoService by inject<LeaderboardInfoService>()

    /**
     * Filled only after the category load succeeds; onLeaderboardsListLoaded keeps only
     * leaderboards whose id is in here, so while it is empty every entry except Total is dropped.
     */
    private val allCategoriesIds = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        job = Job()
        setContentView(R.layout.activity_leaderboards_list)

        listAdapter = LeaderboardsAdapter(this, 0, ArrayList())

        // The footer is the error row, and tapping it calls loadLeaderboardsList again; INVISIBLE
        // keeps its space in the layout without drawing it.
        footerView = View.inflate(application, R.layout.leaderboards_error_row, null)
        footerView.setOnClickListener({e -> loadLeaderboardsList()})
        footerView.visibility = View.INVISIBLE

        val listView = findViewById<ListView>(R.id.leaderboards)
        listView.addFooterView(footerView)
        listView.adapter = listAdapter

        setListView(listView)


        listAdapter.notifyDataSetChanged()

        // Both fades last 200 ms; the listeners set the final visibility, GONE after fading out
        // and VISIBLE after fading in.
        fadeoutAnim = AnimationFactory.fadeOutAnimation(200, 0)
        fadeoutAnim.setAnimationListener(object : BasicAnimationListener() {
            public override fun onAnimationEnd(animation: Animation) {
                footerView.visibility = View.GONE
            }
        })

        fadeInAnim = AnimationFactory.fadeInAnimation(200, 0)
        fadeInAnim.setAnimationListener(object : BasicAnimationListener() {
            public override fun onAnimationEnd(animation: Animation) {
                footerView.visibility = View.VISIBLE
            }
        })

        // Categories load before loadLeaderboardsList so the id filter has data; the spinner is
        // hidden only on success, and any Throwable shows a generic toast instead.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val allCategories = CategoryServiceNew.getAllCategories()
                findViewById<ProgressBar>(R.id.spinner_leaderboards).visibility = View.GONE
                allCategoriesIds.addAll(allCategories.map { category -> category.id })

                loadLeaderboardsList()

            } catch (t: Throwable) {
                Toast.makeText(this@LeaderboardsListActivity, applicationContext.resources.getString(R.string.exception_other), Toast.LENGTH_LONG).show()
                Log.e("GTS", t.message, t)
            }
        }

        GlobalScope.launch(Dispatchers.IO) {
            // The timestamp is kept under the category argument -100. The limit is 10 * 60 * 1000
            // = 600000 ms, so a sync 5 minutes ago (300000 ms) is skipped. The time is saved
            // before syncing, so a failed sync also waits ten minutes.
            val lastSync = PlayerService.getLastFriendsScoresSynchronizationTimeInCategory(this@LeaderboardsListActivity, -100)
            val now = Date().time
            if ((now - lastSync) > 10 * 60 * 1000) {
                PlayerService.saveLastFriendsScoresSynchronizationTimeInCategory(applicationContext, now, -100)
                serverSynchronizationService.syncFacebookFriends()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        listAdapter.notifyDataSetChanged()
    }


    /**
     * The slide-right transition is applied after finish so it animates this activity's exit.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    /**
     * The count, position and score callbacks ignore their data; only onErrorOcurred reacts.
     */
    override fun onLeaderboardCountLoaded(leaderboardsCount: Long?) {
    }

    override fun onPositionInLeaderboardLoaded(positionInLeaderboard: PositionInLeaderboard) {
    }

    override fun onLeaderboardScoresLoaded(leaderboardScores: List<LeaderboardScore>) {
    }

    /**
     * Shows the retry footer exactly as a failed list load does.
     */
    override fun onErrorOcurred() {
        footerView.visibility = View.VISIBLE
        footerView.startAnimation(fadeInAnim)
        this.wasFooterAdded = true
    }

    private fun loadLeaderboardsList() {

        launch {
            // The country lookup sits outside the try, so only failures of the fetch and of
            // onLeaderboardsListLoaded reach the catch that shows the footer.
            val countryCode = GeolocalizationUtils.getCountryCodeImmediately(applicationContext)
            val country = countryCode.uppercase()
            try {
                val leaderboards = withContext(context = Dispatchers.IO) {
                    leaderboardInfoService.getLeaderboardsInfos(country).await()
                }
                onLeaderboardsListLoaded(leaderboards)

            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
                footerView.visibility = View.VISIBLE
                footerView.startAnimation(fadeInAnim)
                wasFooterAdded = true
            }
        }

    }

    suspend fun onLeaderboardsListLoaded(leaderboards: List<LeaderboardInfo>) {

        withContext(Dispatchers.IO) {
            // The service date is used unless it is null or 0, in which case the device clock
            // stands in.
            val now = leaderboardService.getLongDate()?.takeIf { it != 0L } ?: System.currentTimeMillis()
            val categories = CategoryServiceNew.getAllCategories()
            val categoryMap = categories.map { category: Category -> category.id to category }.toMap()
            // The Total entry is appended after filtering, so it is never removed by the
            // category-id filter.
            val totalLeaderboard = LeaderboardInfo("gts", 0, "Total", true, -1, -1, Long.MAX_VALUE, null, null, null)

            // Entries with no matching category keep their own isSpecial and price.
            leaderboards.forEach { info ->
                val category: Category = categoryMap.get(info.id) ?: return@forEach
                info.isSpecial = category.isSpecial
                info.price = category.price.toLong()
            }

            val unlockedCategoriesLeaderBoardsInfo = getLeaderboardInfosForUnlockedCategories(categoryMap)
            // putAll lets the built entry for an unlocked category replace a server entry with the
            // same id.
            val leaderboardMap = leaderboards.map { info -> info.id to info }.toMap().toMutableMap()
            leaderboardMap.putAll(unlockedCategoriesLeaderBoardsInfo)

            // A missing publishDate counts as already published, and a missing closeDate counts as
            // never closing. now is the service date, or the device clock while that is unknown (0).
            val allLeaderboards = leaderboardMap.values.toMutableList()
                .filter { ginfo -> (ginfo.publishDate ?: 0) < now }
                .filter { ginfo -> (ginfo.closeDate ?: Long.MAX_VALUE) > now }
                .filter { ginfo -> allCategoriesIds.contains(ginfo.id) }.toMutableList()

            allLeaderboards.add(totalLeaderboard)
            // Boolean keys sort false before true. Not-yet-published entries (publishDate after
            // the device clock) come first, then open special ones, then closed special ones last
            // among ties, then cheaper, then lower position. For example, two open non-special
            // entries priced 0 and 100 sort 0 first. These keys use the device clock, not now.
            allLeaderboards
                .sortWith(
                    compareBy<LeaderboardInfo> { (it.publishDate ?: 1) <= System.currentTimeMillis() }
                        .thenByDescending { it.isSpecial && (it.closeDate ?: Long.MAX_VALUE) > System.currentTimeMillis() }
                        .thenByDescending { (it.publishDate ?: 1) > System.currentTimeMillis() }
                        .thenBy { it.isSpecial && (it.closeDate ?: Long.MAX_VALUE) < System.currentTimeMillis() }
                        .thenBy { it.price }
                        .thenBy { it.position })

            // Adapter changes happen on the main thread, and entries are appended to whatever the
            // adapter already holds.
            withContext(Dispatchers.Main) {
                allLeaderboards.forEach { info -> listAdapter.add(info) }
                listAdapter.notifyDataSetChanged()

                if (wasFooterAdded) {
                    wasFooterAdded = false
                    footerView.startAnimation(fadeoutAnim)
                }

            }

        }


    }

    /**
     * Unlocked ids are converted with toInt and looked up in categoryMap; ids with no known
     * category are dropped before an info is built for each remaining category.
     */
    private suspend fun getLeaderboardInfosForUnlockedCategories(categoryMap: Map<Int, Category>): Map<Int, LeaderboardInfo> {
        val purchasedCategories = UnlockedCategoriesDAO.getUnlockedCategories()
        val categories: List<Category> = purchasedCategories.map { cid -> categoryMap[cid.toInt()] }.filterNotNull()

        return categories
                .map { category ->
                    category.id to LeaderboardInfo("gts", category.id, category.name!!, true, category.position, 0, Long.MAX_VALUE, null, null, null)
                }
                .toMap()
    }

    /**
     * An empty hook that onCreate calls with the list view.
     */
    internal fun setListView(listView: ListView) {}


}

/*
 * Shows a paged leaderboard for one leaderboard id, either the all-time board (when month is past
 * maxMonth in maxYear) or a single month of a year, and keeps a pinned row for the current user in
 * view. onCreate reads the arguments and calls loadNextPage, which sends the scores, position and
 * count requests. The service answers through the LeaderboardsOperationsListener callbacks below.
 * The isLoadingScores and isLoadingLeaderboardCount flags block further paging, and the adapter is
 * only notified once both are cleared. The scroll listener asks for the next page near the end of
 * the list and decides whether the top or bottom current-user row is shown.
 */
package guess.song.music.pop.quiz.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.veldazo.mobile.leaderboards.domain.LeaderboardScore
import com.veldazo.mobile.leaderboards.domain.PositionInLeaderboard
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.leaderboards.service.LeaderboardsOperationsListener

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class LeaderboardAllRankFragment : LeaderboardRankFragment(), LeaderboardsOperationsListener {
    /**
     * These four values are copied from the arguments in onCreate; month above maxMonth with year
     * equal to maxYear selects the all-time board in every request below.
     */
    private var month: Int = 0
    private var year: Int = 0
    private var maxMonth: Int = 0
    private var maxYear: Int = 0

    private val leaderboardService: LeaderboardService by inject<LeaderboardService>()

    /**
     * Stays null until the first page arrives; a value of 0 means the last page was empty, which
     * stops scroll-triggered paging.
     */
    private var lastDownloadedItemsCount: Int? = null
    private var isLoadingScores: Boolean = false
    private var isLoadingLeaderboardCount: Boolean = false
    /**
     * One-based page index sent with each scores request and advanced only after a page has
     * loaded.
     */
    private var pageNo = 1
    /**
     * Set by onErrorOcurred and cleared when both loads have finished, so the error row is hidden
     * again.
     */
    private var hasErrorOccurred = false

    companion object {
        val PAGE_SIZE = 25

        /**
         * Stores every value under the keys that onCreate and leaderboardGroupId read back, so
         * those keys must stay in step.
         */
        fun getFragment(leaderboardId: Int, month: Int, year: Int, maxYear: Int, maxMonth: Int): LeaderboardRankFragment {
            val f = LeaderboardAllRankFragment()
            val args = Bundle()
            args.putInt("leaderboard_id", leaderboardId)
            args.putInt("year", year)
            args.putInt("month", month)
            args.putInt("maxMonth", maxMonth)
            args.putInt("maxYear", maxYear)
            f.arguments = args
            return f
        }
    }

    private var lastVisibleItem: Int = 0
    /**
     * Used by onScroll to ignore repeated callbacks for an unchanged first row.
     */
    private var lastFirstVisibleItem: Int = 0

    override fun loadData(): List<LeaderboardScore> {
        // Rows are not loaded here; they are added to the adapter by onLeaderboardScoresLoaded.
        return ArrayList<LeaderboardScore>()
    }

    override val onErrorRowClickedAdapter: View.OnClickListener get() {
        // Retries the current page after an error, since pageNo was not advanced. The count is
        // requested again only if its first request never completed.
        return View.OnClickListener {
            isLoadingScores = true
            if (month > maxMonth && year == maxYear) {
                leaderboardService.getLeaderboardScores(leaderboardId.toString(), pageNo, PAGE_SIZE, this@LeaderboardAllRankFragment)
                if (isLoadingLeaderboardCount) {
                    leaderboardService.getLeaderboardCount(leaderboardId.toString(), this@LeaderboardAllRankFragment)
                }
            } else {
                leaderboardService.getLeaderboardScoresInMonth(leaderboardId.toString(), pageNo, PAGE_SIZE, month, year, this@LeaderboardAllRankFragment)
                if (isLoadingLeaderboardCount) {
                    leaderboardService.getMonthlyLeaderboardCount(leaderboardId.toString(), year, month, this@LeaderboardAllRankFragment)
                }
            }

        }
    }

    override val onScrollListener: AbsListView.OnScrollListener
        get() = object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {

            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Repeated calls with the same first row are skipped, except at the top, so
                // requests and visibility changes are not repeated.
                if (firstVisibleItem == lastFirstVisibleItem && firstVisibleItem != 0) {
                    return
                }

                lastFirstVisibleItem = firstVisibleItem
                // This index is one past the last visible row, e.g. first 15 with 6 visible gives
                // 21.
                lastVisibleItem = firstVisibleItem + visibleItemCount
                var isRowClickable = true
                if (lastDownloadedItemsCount != null && lastDownloadedItemsCount == 0) {
                    isRowClickable = false
                }
                // Paging starts within five rows of the end, e.g. 21 >= 25 - 5 with 25 rows
                // loaded.
                if (lastVisibleItem >= totalItemCount - 5) {
                    if (canLoadNewData() && isRowClickable) {
                        isLoadingScores = true
                        if (month > maxMonth && year == maxYear) {
                            leaderboardService.getLeaderboardScores(leaderboardId.toString(), pageNo, PAGE_SIZE, this@LeaderboardAllRankFragment)
                        } else {
                            leaderboardService.getLeaderboardScoresInMonth(leaderboardId.toString(), pageNo, PAGE_SIZE, month, year, this@LeaderboardAllRankFragment)
                        }
                    }
                }
                // When every row fits on screen, the current user's row is already visible, so
                // neither pinned copy is needed.
                if (visibleItemCount >= totalItemCount) {
                    bottomCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                    topCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                    return
                }
                val adapter = listAdapter
                if (adapter!!.count <= 0 || visibleItemCount <= 0) {
                    return
                }
                // The user's rank lies above the first visible row, so the pinned copy is shown at
                // the top.
                if (firstVisibleItem + 1 > pPositionInLeaderboard) {
                    topCurrentUserContainer!!.setVisibility(View.VISIBLE)
                    bottomCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                } else {
                    // The index lastVisibleItem - 2 is the second-to-last visible row. If it still
                    // scores higher than the user, the user's row lies further down.
                    val score = adapter!!.getItem(lastVisibleItem - 2) as LeaderboardScore
                    if (score.getScore() > currentUserScore.getScore()) {
                        if (hasErrorOccurred && lastVisibleItem == totalItemCount) {
                            //Don't show current user row if last row is error row
                            bottomCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                        } else {
                            bottomCurrentUserContainer!!.setVisibility(View.VISIBLE)
                            topCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                        }
                    } else {
                        bottomCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                        topCurrentUserContainer!!.setVisibility(View.INVISIBLE)
                    }
                }
            }
        }


    /**
     * Always 0; the rank fetched from the service is stored in pPositionInLeaderboard instead.
     */
    override val positionInLeaderboard: Int
        get() {

            return 0
        }

    override val leaderboardGroupId: Int get() {
        val month = arguments!!.getInt("month")
        val year = arguments!!.getInt("year")
        val maxMonth = arguments!!.getInt("maxMonth")
        val maxYear = arguments!!.getInt("maxYear")
        // Returns 0 for the all-time board. Otherwise the month fills the last two digits of year
        // * 100 + month, e.g. month 3 gives a value ending in 03.
        if (month > maxMonth && year >= maxYear) {
            return 0
        }

        return (year * 100) + month
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        month = arguments!!.getInt("month")
        year = arguments!!.getInt("year")
        maxMonth = arguments!!.getInt("maxMonth")
        maxYear = arguments!!.getInt("maxYear")

        loadNextPage()
    }

    private fun canLoadNewData(): Boolean {
        // Either request still running blocks a new page, which keeps pages from being requested
        // twice.
        return !isLoadingScores && !isLoadingLeaderboardCount
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.leaderboard_rank_list, parent, false)
    }

    fun loadNextPage() {
        // Both flags are set before the requests go out, so no scroll-triggered load can start
        // until the scores and the count have come back.
        isLoadingScores = true
        isLoadingLeaderboardCount = true
        if (month > maxMonth && year == maxYear) {
            leaderboardService.getLeaderboardScores(leaderboardId.toString(), pageNo, PAGE_SIZE, this@LeaderboardAllRankFragment)
            leaderboardService.getPositionInLeaderboardByScore(leaderboardId.toString(), currentUserScore.getScore(), this@LeaderboardAllRankFragment)
            leaderboardService.getLeaderboardCount(leaderboardId.toString(), this@LeaderboardAllRankFragment)
        } else {
            leaderboardService.getLeaderboardScoresInMonth(leaderboardId.toString(), pageNo, PAGE_SIZE, month, year, this@LeaderboardAllRankFragment)
            leaderboardService.getPositionInMonthlyLeaderboardByScore(leaderboardId.toString(), currentUserScore.getScore(), month, year, this@LeaderboardAllRankFragment)
            leaderboardService.getMonthlyLeaderboardCount(leaderboardId.toString(), year, month, this@LeaderboardAllRankFragment)
        }


    }

    override fun onLeaderboardScoresLoaded(leaderboardScores: List<LeaderboardScore>) {
        val adapter = listAdapter
        lastDownloadedItemsCount = leaderboardScores.size

        // If this page spans the user's score (first at or above it, last below it) and holds no
        // entry with the same score and name, the user's own row is inserted into it.
        if (leaderboardScores.isNotEmpty() &&
                leaderboardScores.get(0).getScore() >= currentUserScore.getScore() &&
                leaderboardScores.get(leaderboardScores.size - 1).getScore() < currentUserScore.getScore()) {
            var isInCurrentUserList = false
            for (leaderboardScore in leaderboardScores) {
                if (leaderboardScore.getScore() == currentUserScore.getScore()
                        && leaderboardScore.getName() == currentUserScore.getName()) {
                    isInCurrentUserList = true
                    break
                }

            }
            if (!isInCurrentUserList) {
                adapter!!.add(currentUserScore)
            }
        } else if (leaderboardScores.isEmpty()) {
            adapter!!.count
        }

        for (leaderboardScore in leaderboardScores) {
            adapter!!.add(leaderboardScore)
        }

        // Sorts the whole adapter in descending score order, so the inserted user row falls into
        // place among the downloaded rows.
        adapter!!.sort { score, score1 ->
            when {
                score.getScore() == score1.getScore() -> 0
                score.getScore() < score1.getScore() -> 1
                else -> -1
            }

        }

        // The page counter advances only on success, so a retry asks for the same page.
        pageNo++
        isLoadingScores = false
        tryNotifyDataSetChanged()

    }

    private fun tryNotifyDataSetChanged() {
        // Refreshes only when both requests are done, so the list is redrawn once per load and not
        // after each callback.
        if (!isLoadingLeaderboardCount && !isLoadingScores) {
            hasErrorOccurred = false
            hideErrorRow()
            listAdapter!!.notifyDataSetChanged()
        }
    }


    override fun onLeaderboardCountLoaded(aLong: Long?) {
        // The count value itself is unused; this callback only clears the loading flag.
        isLoadingLeaderboardCount = false
        tryNotifyDataSetChanged()
    }

    override fun onPositionInLeaderboardLoaded(positionInLeaderboard: PositionInLeaderboard) {
        // This rank is read by onScroll to choose between the top and bottom current-user rows.
        pPositionInLeaderboard = positionInLeaderboard.getPosition()
        updateCurrentPlayerPosition()

    }

    override fun onErrorOcurred() {
        // The loading flags stay as they are, so paging stays blocked until a retry from the error
        // row succeeds.
        hasErrorOccurred = true
        fadeInErrorRow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

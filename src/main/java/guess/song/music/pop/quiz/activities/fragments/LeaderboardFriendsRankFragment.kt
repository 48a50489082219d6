/*
 * Builds the friends tab of the leaderboard from locally stored players, not from a remote
 * service. loadFriendsScores reads players from PlayerDAO, either for one category or by total
 * score, turns them into LeaderboardScore rows, adds the current user if missing and sorts by
 * descending score. positionInLeaderboard finds the user's 1-based rank in scores. The scroll
 * listener uses pPositionInLeaderboard and pCurrentUserScore to show the user's pinned row at the
 * top or bottom while that row is off screen. getFragment passes the leaderboard id as a fragment
 * argument.
 */
package guess.song.music.pop.quiz.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.veldazo.mobile.leaderboards.domain.LeaderboardScore

import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.model.Player
import cyrotro.song.music.pop.quiz.R

class LeaderboardFriendsRankFragment : LeaderboardRankFragment() {
    /**
     * Holds the first visible row from the previous onScroll call, so repeated callbacks at the
     * same position are skipped; position 0 is always re-checked.
     */
    private var lastFirstVisibleItem: Int = 0

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.leaderboard_rank_list, container, false)
        return rootView
    }

    override val onScrollListener: AbsListView.OnScrollListener get() {
        return object : AbsListView.OnScrollListener {
            // Shows the current user's row pinned at the top or bottom while it is scrolled out of view
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (firstVisibleItem == lastFirstVisibleItem && firstVisibleItem != 0)
                    return
                lastFirstVisibleItem = firstVisibleItem

                // When every row fits on screen, the user's own row is visible, so neither pinned
                // copy is needed.
                if (visibleItemCount >= totalItemCount) {
                    bottomCurrentUserContainer?.visibility = View.INVISIBLE
                    topCurrentUserContainer?.visibility = View.INVISIBLE
                } else {
                    val adapter=listAdapter!!
                    if (adapter.count > 0 && visibleItemCount > 0) {
                        // Ranks are 1-based. With pPositionInLeaderboard 3 and firstVisibleItem 2,
                        // 3 >= 3 holds: the user's row (index 2) is at or above the top edge, so
                        // the top copy shows.
                        if (firstVisibleItem+1 >= pPositionInLeaderboard) {
                            topCurrentUserContainer!!.visibility = View.VISIBLE
                            bottomCurrentUserContainer!!.visibility = View.INVISIBLE
                        } else {
                            // Checks the second-to-last visible row. For example, with
                            // firstVisibleItem 0 and 10 visible rows this reads index 8; if that
                            // row still outscores the user, the user's row lies below the view and
                            // the bottom copy shows.
                            if (adapter.getItem(firstVisibleItem+visibleItemCount-2)!!.score > pCurrentUserScore!!.score) {
                                topCurrentUserContainer?.visibility= View.INVISIBLE
                                bottomCurrentUserContainer?.visibility = View.VISIBLE
                            } else {
                                topCurrentUserContainer?.visibility= View.INVISIBLE
                                bottomCurrentUserContainer?.visibility = View.INVISIBLE
                            }
                        }
                    }
                }

            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }
        }
    }

    /**
     * Returns the 1-based index of the first row whose name matches the current user, or the list
     * size when no row matches.
     */
    override val positionInLeaderboard: Int get() {
        var position=0
        for (row in scores!!) {
            position++
            if (row.name == pCurrentUserScore!!.name) return position
        }
        return scores!!.size
    }

    override fun loadData(): List<LeaderboardScore> {
        return loadFriendsScores()
    }

    private fun loadFriendsScores(): List<LeaderboardScore> {
        val players: List<Player>
        // An id of 0 selects active players ranked by total score instead of a single category.
        if (leaderboardId != 0) {
            players = PlayerDAO(activity!!.applicationContext)
                    .getAllPlayersWithScoresInCategory(leaderboardId, 99999)
        }
        else {
            players = PlayerDAO(activity!!.applicationContext)
                    .getAllActiveGtsPlayersWithTotalScore()
        }
        val result = convertPlayersToLeaderboardScores(players,leaderboardId)
        // The current user is always listed, even without a stored score
        var currentPlayerFound = false
        for (player in players) {
            if (player.name == this.pCurrentUserScore!!.name) {
                currentPlayerFound= true
                break
            }
        }
        if (!currentPlayerFound)
            result.add(this.pCurrentUserScore!!)

        if (result.size>1) {
            // Sorting after the append places an added current user by score rather than at the
            // end of the list.
            result.sortByDescending { it.score }
        }
        return result
    }

    private fun convertPlayersToLeaderboardScores(players: List<Player>, catId: Int): MutableList<LeaderboardScore> {
        val result = ArrayList<LeaderboardScore>()
        for (p in players) {
            val score=LeaderboardScore()
            score.name=p.name
            score.pictureUrl=p.pictureUrl
            // A player with no entry for catId counts as 0 points.
            score.score = p.pointsInCategories[catId] ?: 0
            result.add(score)
        }
        return result
    }

    override val leaderboardGroupId: Int get() {
        return 0
    }

    override val onErrorRowClickedAdapter: View.OnClickListener? get() {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Storing the id in the arguments Bundle lets it survive when Android recreates the
         * fragment.
         */
        fun getFragment(leaderboardId: Int): LeaderboardRankFragment {
            val instance = LeaderboardFriendsRankFragment()
            val args = Bundle()
            args.putInt("leaderboard_id", leaderboardId)
            instance.arguments=args
            return instance
        }
    }

}

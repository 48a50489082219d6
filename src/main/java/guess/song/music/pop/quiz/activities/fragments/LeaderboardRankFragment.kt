package guess.song.music.pop.quiz.activities.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import com.veldazo.mobile.leaderboards.domain.LeaderboardScore
import com.veldazo.mobile.tools.animations.AnimationFactory
import com.veldazo.mobile.tools.animations.BasicAnimationListener
import com.veldazo.mobile.tools.score.ScoreService
import com.garbevik.facebook.support.android.FacebookSupportService
import com.koushikdutta.ion.Ion
import guess.song.music.pop.quiz.adapters.LeaderboardScoresAdapter
import guess.song.music.pop.quiz.utils.IonTransformation
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject
import cyrotro.song.music.pop.quiz.R

/**
 * 1. Extend it by creating class, extending `LeaderboardRankFragment`.
 * 2. Implement `createView()` method. What does this method do? It creates the view structure.
 * 3. Implement `leaderboardGroupId` - it's used to filter user score only for current leaderboard group
 * 4. Implement `loadData()` - load scores from where ever here and return to be displayed.
 * 5. Implement `positionInLeaderboard` - do the math here and return the value back
 */
@SuppressLint("ValidFragment")
abstract class LeaderboardRankFragment : Fragment() {
    /**
     * `Adapter` instance.
     */
    protected var listAdapter: LeaderboardScoresAdapter? = null
        private set
    /***
     * Error row view.
     */
    protected var footerView: View? = null
        private set

    /**
     * `ListView` instance.
     */
    private var listView: ListView? = null
    /**
     * List of `LeaderboardScore`s.
     */
    protected var scores: List<LeaderboardScore>? = null
        private set
    protected var pPositionInLeaderboard = 0

    /**
     * Position on the leaderboard.
     */
    abstract val positionInLeaderboard: Int

    /**
     * Current user score.
     */
    protected var pCurrentUserScore: LeaderboardScore? = null
        private set
    protected var topCurrentUserContainer: View? = null
        private set
    protected var bottomCurrentUserContainer: View? = null
        private set

    /**
     * Text view containing position in the ranking displayed at the top of the screen.
     */
    private var positionTopTextView: TextView? = null

    /**
     * Text view containing position in the ranking displayed at the bottom of the screen.
     */
    private var positionBottomTextView: TextView? = null

    /**
     * Animation displaying error row.
     */
    private var fadeInAnim: Animation? = null

    /**
     * Animation hiding error row.
     */
    private var fadeoutAnim: Animation? = null

    /**
     * Creates view (prepares to be drawn to screen).
     */
    protected abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View
    /**
     * Id of the leaderboard shown on the screen.
     */
    protected var leaderboardId = 0
        private set
    /**
     * Returns current leaderboard group id. Used when filtering user score.
     */
    protected abstract val leaderboardGroupId: Int
    /**
     * Scroll listener attached to the list.
     */
    protected abstract val onScrollListener: AbsListView.OnScrollListener?

    /**
     * Should load list of data to display - it could be loaded syncing from where ever.
     */
    internal abstract fun loadData(): List<LeaderboardScore>?

    /**
     * Loads the data and prepares the adapter and the error row animations.
     */
    @CallSuper
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments leaderboardId stays 0, which selects a group total in
            // currentUserScore.
            leaderboardId = arguments!!.getInt(LEADERBOARD_ID)
        }
        pCurrentUserScore = currentUserScore
        scores = loadData()
        // Read after pCurrentUserScore and scores are assigned, so an implementation of
        // positionInLeaderboard can rely on both.
        pPositionInLeaderboard = positionInLeaderboard
        // A null result from loadData() throws here, so implementations must return a list, even
        // an empty one.
        listAdapter = LeaderboardScoresAdapter(activity!!.applicationContext, 0, scores!!)
        listAdapter!!.setCurrentUserScore(pCurrentUserScore)
        fadeoutAnim = AnimationFactory.fadeOutAnimation(200, 0)
        fadeoutAnim!!.setAnimationListener(object : BasicAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                footerView!!.visibility = View.GONE
            }
        })
        fadeInAnim = AnimationFactory.fadeInAnimation(200, 0)
        fadeInAnim!!.setAnimationListener(object : BasicAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                if (footerView != null) {
                    footerView!!.visibility = View.VISIBLE
                }
            }
        })
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = createView(inflater, container)
        listView = rootView.findViewById<View?>(R.id.leaderboards_list_view) as ListView
        // Inflated without a parent, so it takes its layout params from the ListView when added as
        // a footer.
        footerView = View.inflate(activity!!.application, R.layout.leaderboards_error_row, null)
        footerView!!.setOnClickListener(View.OnClickListener { v ->
            onErrorRowClickedAdapter?.onClick(v)
            // The fade-out end listener in onCreate sets the row to GONE once the animation
            // finishes.
            footerView!!.startAnimation(fadeoutAnim)
        })
        // The error row stays hidden until fadeInErrorRow() runs; it then makes the row visible
        // and fades it in.
        footerView!!.visibility = View.GONE
        // The footer is added before the adapter is set, because ListView on older platform
        // versions rejects footers added after setAdapter.
        listView!!.addFooterView(footerView)
        listView!!.adapter = listAdapter
        listView!!.setOnScrollListener(onScrollListener)
        setupView(rootView)
        return rootView
    }

    internal abstract val onErrorRowClickedAdapter: View.OnClickListener?

    /**
     * Fades in error row.
     */
    protected fun fadeInErrorRow() {
        if (footerView != null) {
            footerView!!.visibility = View.VISIBLE
            footerView!!.startAnimation(fadeInAnim)
        }
    }

    /**
     * Hides error row.
     */
    protected fun hideErrorRow() {
        // Hides at once without the fade, and only when the row is currently visible.
        if (footerView != null && footerView!!.visibility == View.VISIBLE) {
            footerView!!.visibility = View.GONE
        }
    }

    protected fun setupView(rootView: View) {
        createCurrentUserScoreView(rootView)
        updateCurrentPlayerPosition()
    }

    private fun createCurrentUserScoreView(rootView: View) {
        topCurrentUserContainer = rootView.findViewById(R.id.rank_position_test_container)
        bottomCurrentUserContainer = rootView.findViewById(R.id.rank_position_content_title_container)
        if (topCurrentUserContainer != null) topCurrentUserContainer!!.visibility = View.INVISIBLE
        if (bottomCurrentUserContainer != null) bottomCurrentUserContainer!!.visibility = View.INVISIBLE
        // Both containers must exist in the subclass layout, or these calls throw. They are
        // INVISIBLE rather than GONE, so they keep their space in the layout.
        setupCurrentUserScore(topCurrentUserContainer!!, true)
        setupCurrentUserScore(bottomCurrentUserContainer!!, false)
    }

    private fun setupCurrentUserScore(curScoreCont: View, top: Boolean) {
        if (top) {
            // Both containers use the same child ids, so each lookup is scoped to its own
            // container.
            positionTopTextView = curScoreCont.findViewById<View?>(R.id.rank_position_test) as TextView
        } else {
            positionBottomTextView = curScoreCont.findViewById<View?>(R.id.rank_position_test) as TextView
        }
        val textViewName: TextView = curScoreCont.findViewById<View?>(R.id.rank_name_test) as TextView
        val textViewScore: TextView = curScoreCont.findViewById<View?>(R.id.rank_score_test) as TextView
        val imageView: ImageView = curScoreCont.findViewById<View?>(R.id.image) as ImageView
        textViewScore.setText(pCurrentUserScore!!.score.toString())
        textViewName.setText(pCurrentUserScore!!.name)
        // A null or empty picture URL falls back to the default avatar. The placeholder and error
        // drawables cover loading time and failed loads.
        if (pCurrentUserScore!!.pictureUrl != null && "" != pCurrentUserScore!!.pictureUrl) {
            Ion.with(imageView).placeholder(R.drawable.user_circle_small).error(R.drawable.user_circle_small).transform(IonTransformation(resources.getDimensionPixelSize(R.dimen.leaderboard_current_user_image_dimen), resources.displayMetrics.density)).load(pCurrentUserScore!!.pictureUrl)
        } else {
            imageView.setImageResource(R.drawable.user_circle_small)
        }
    }

    /**
     * Shows the current user's position; the top three positions are highlighted.
     */
    protected fun updateCurrentPlayerPosition() {
        positionTopTextView!!.text = pPositionInLeaderboard.toString()
        positionBottomTextView!!.text = pPositionInLeaderboard.toString()
        // Any value below 4 gets the highlight colour. Position 3 is highlighted, position 4 is
        // not, and 0 is highlighted too.
        if (pPositionInLeaderboard < 4) {
            positionTopTextView!!.setTextColor(Color.parseColor("#f6b61d"))
            positionBottomTextView!!.setTextColor(Color.parseColor("#f6b61d"))
        } else {
            positionTopTextView!!.setTextColor(Color.parseColor("#261840"))
            positionBottomTextView!!.setTextColor(Color.parseColor("#261840"))
        }
    }

    /**
     * Score of the current user, with the Facebook name and picture when logged in.
     */
    protected val currentUserScore: LeaderboardScore
        get() {
            val currentUserScore = LeaderboardScore()
            val score: Int
            val groupId: Int = leaderboardGroupId
            // Group id 0 selects the all-time score and leaderboard id 0 selects the group total.
            // For example, group 2 with leaderboard 0 reads getGroupScore("2"), and group 2 with
            // leaderboard 5 reads getScore(2, 5).
            score = if (groupId == 0) { // set score for all time
                if (leaderboardId == 0) scoreService.getGroupScore("0") else scoreService.getScore(0, leaderboardId)
            } else { // for current group
                if (leaderboardId == 0) scoreService.getGroupScore(groupId.toString()) else scoreService.getScore(groupId, leaderboardId)
            }
            // Negative stored scores are shown as 0, so -1 becomes 0.
            currentUserScore.score = if ((score >= 0)) score else 0
            runBlocking {
                // When the fragment has no activity, the score is returned without a name or
                // picture.
                val cont: Context = activity?.applicationContext ?: return@runBlocking
                if (FacebookSupportService.isLoggedInToFacebook(cont)) {
                    val prof = FacebookSupportService.getSavedFacebookProfile(cont)
                    // Throws if the user is logged in but no profile was saved.
                    currentUserScore.pictureUrl = prof!!.photoUrl
                    currentUserScore.name = prof.name
                } else {
                    currentUserScore.name = cont.getString(R.string.you)
                }
            }
            return currentUserScore
        }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Resolved by the named Koin qualifier, so a service must be registered under exactly this
     * name.
     */
    private val scoreService: ScoreService by inject("pointsScoreService")

    companion object {
        private const val LEADERBOARD_ID: String = "leaderboard_id"
    }
}

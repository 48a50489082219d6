package guess.song.music.pop.quiz.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.veldazo.mobile.stats.service.CategoryStatsService
import com.veldazo.mobile.tools.animations.BasicAnimationListener
import com.veldazo.mobile.tools.coroutines.CoroutineFragment
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.score.ScoreService
import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.core.FacebookUser
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.dialogs.CategoryCompletedPopup
import guess.song.music.pop.quiz.dialogs.NewLevelReachedPopup
import guess.song.music.pop.quiz.exceptions.RequestInTheFutureException
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.Player
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.PlayerService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.utils.IonTransformation
import guess.song.music.pop.quiz.views.LevelNameViewHandler
import guess.song.music.pop.quiz.views.ToDoToGetViewHandler

import cyrotro.song.music.pop.quiz.R

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.koin.android.ext.android.inject

class CategoryProgressFragment : CoroutineFragment() {

    /**
     * Level passed to prepareLayout; it becomes the current player's level in the ranking and the
     * level that startNewLevelAnimations moves to after a dialog closes.
     */
    private var categoryLevel: Int = 0
    /**
     * Built in prepareLayout before any slide-in starts; startInfoContainersSlideInAnimations
     * dereferences both with !!, so prepareLayout must run first.
     */
    private var slideInAnim1: Animation? = null
    private var slideInAnim2: Animation? = null
    /**
     * Set in prepareLayout; both dialog methods and startNewLevelAnimations dereference it with
     * !!, so they depend on prepareLayout having run.
     */
    internal var category: Category? = null
    /**
     * Found only in layouts that contain facebook_toggle_button, so every access is null-safe.
     */
    private var facebookToggleButton: ImageView? = null

    /**
     * Only ever set to true, in prepareLayout when the stored level is behind the passed level.
     * While true, the first slide-in of the info panels is skipped.
     */
    @Volatile
    private var showNextLevelReachedPopup: Boolean = false

    /**
     * Weak, so this fragment does not keep the listener alive; each call is skipped when it is
     * unset or collected.
     */
    private var newLevelReachedListenerRef: WeakReference<NewLevelReachedListener>? = null

    /**
     * Zero-based index of the current player in the sorted ranking; onPictureLoaded uses it to
     * work out how far to scroll.
     */
    private var currentPlayerPosition: Int = 0

    /**
     * Looked up only on the Facebook path; onPictureLoaded dereferences it only when isSmallScreen
     * is false.
     */
    private var scrollView: HorizontalScrollView? = null

    private val soundUtils: SoundUtils by inject()
    private val serverSynchronizationService: ServerSynchronizationService by inject()
    private var levelNameViewHandler: LevelNameViewHandler? = null
    private var toDoToGetViewHandler: ToDoToGetViewHandler? = null
    /**
     * True when the initial view has no friends container, so the ranking lives in a ViewStub that
     * the toggle button shows and hides.
     */
    private var isSmallScreen: Boolean = false
    /**
     * Guards the ViewStub inflation, because a ViewStub can be inflated only once.
     */
    private var isFacebookFriendsInflated: Boolean = false
    /**
     * Cleared at the start of each prepareLayout, so the auto-scroll to the current player runs at
     * most once per layout pass.
     */
    private var hasScrolled: Boolean = false
    private var facebookFriendsOuterContainer: ViewGroup? = null
    private var facebookFriendsContainer: ViewGroup? = null
    /**
     * Number of finished picture loads; onPictureLoaded compares it with the player count to know
     * when every row item is done.
     */
    private var elementsAdded: Int = 0
    /**
     * Parallel to scoreOverlayContainers: createPlayerView appends one entry to each for every
     * player, so index i in both lists belongs to the player ranked i+1.
     */
    private var friendsPictures: MutableList<View>? = null
    private var scoreOverlayContainers: MutableList<View>? = null
    internal var challengesOuterContainer: View? = null
    internal var rewardsOuterContainer: View? = null
    /**
     * Resolved from Koin by the name "pointsScoreService"; it supplies the current player's score
     * in createPlayersScoresView.
     */
    private val scoreService: ScoreService by inject(name = "pointsScoreService")
    private val categoryStatsService: CategoryStatsService by inject()


    /**
     * Runs the picture/score flip only while the stored run count is below sum. With sum 4 and a
     * stored 3, it saves 4 and runs; on the next call 4 is not below 4, so nothing happens.
     */
    private fun runAutoPointsAnimationInFirstXTimes(sum: Int) {
        var times: Int = getTimesAnimationRun()
        if (times < sum) {
            // The incremented count is saved before the animation starts, so a run that never
            // finishes still counts.
            saveTimesAnimationRunAsync(++times)
            //wait for some time before animation run
            val mainThreadHandler: android.os.Handler = android.os.Handler()
            val runnable: Runnable = AutoPointsRunnable(mainThreadHandler, this)
            Thread(runnable).start()
        }
    }


    /**
     * Writes on a plain thread so the preferences edit stays off the caller.
     */
    private fun saveTimesAnimationRunAsync(timesDisplayed: Int) {
        Thread(Runnable { saveTimesAnimationRun(timesDisplayed) }).start()
    }

    /**
     * Any failure, such as requireContext on a detached fragment, is logged and treated as a count
     * of 2.
     */
    private fun getTimesAnimationRun(): Int =
        try {
            requireContext().getSharedPreferences("GTS", Context.MODE_PRIVATE)
                .getInt(TIME_RUN, 0)
        } catch (e: Exception) {
            e.message?.let { Log.e("GTS", it) }
            2
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Firebase.analytics
    }

    /**
     * The inflated layout depends on the Facebook login state; both layouts must contain
     * infoContainer1 and infoContainer2, because later code dereferences those containers with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var tmpView: View? = null
        // runBlocking holds the calling thread until the login check and inflation finish, so the
        // view is returned only once it exists.
        runBlocking {
            val isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook((requireContext()))
            val rootView: View?
            rootView = if (isLoggedInToFacebook) {
                inflater.inflate(R.layout.category_progress_fragment, container, false)
            } else {
                inflater.inflate(R.layout.category_progress_fragment_no_facebook, container, false)
            }
            tmpView = rootView
            challengesOuterContainer = tmpView!!.findViewById(R.id.infoContainer1)
            rewardsOuterContainer = tmpView!!.findViewById(R.id.infoContainer2)
            facebookToggleButton = tmpView?.findViewById(R.id.facebook_toggle_button)
        }
        return tmpView
    }


    /**
     * Example: stored level 2, passed level 3, category maximum 10. The popup flag is set and the
     * first slide-in is skipped. The level-change branch syncs, resets play counts, notifies the
     * listener, records level 3 and zeroes its show counter. The info texts are set for level 2,
     * with runLevelChangeAnimations as the callback, and the header shows 3.
     */
    fun prepareLayout(category: Category, categoryLevel: Int, currentTrophyDrawableId: Int) {
        launch(Dispatchers.Main) {
            hasScrolled = false
            // Returns quietly when the fragment is no longer attached.
            val context = context ?: return@launch
            this@CategoryProgressFragment.categoryLevel = categoryLevel
            var lastShowedLevel = getLastShowedLevel(context, category.name)
            // A stored 0 means no level has been shown yet, so level 1 is recorded in both
            // preferences and stats before anything compares against it.
            if (lastShowedLevel == 0) {
                setLastShowedForLevel(context, category.name, 1)
                categoryStatsService.levelReached(category.id, 1)
                lastShowedLevel = 1
            }
            // Needs the view created by onCreateView; view!! throws otherwise.
            levelNameViewHandler = LevelNameViewHandler(context, this@CategoryProgressFragment.view!!)
            val timesShowedForCurrentLevel = getTimesShowed(context, category.id, lastShowedLevel)
            this@CategoryProgressFragment.category = category
            val isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook((context))
            // Below the category's maximum level the panels and level-change logic run; at or
            // above it only the trophy view is shown.
            if (lastShowedLevel < CategoryServiceNew.getMaxLevelsInCategory(category)) {
                if (lastShowedLevel < categoryLevel) {
                    showNextLevelReachedPopup = true
                }

                toDoToGetViewHandler = ToDoToGetViewHandler(this@CategoryProgressFragment.context,
                    this@CategoryProgressFragment.view!!, showNextLevelReachedPopup)

                slideInAnim1 = getSlideInAnimation(challengesOuterContainer)
                slideInAnim2 = getSlideInAnimation(rewardsOuterContainer)

                // Animation offsets are in milliseconds: challenges slide in after 2000 ms and
                // rewards after 2150 ms.
                val generalStartOffset = 2000
                val startOffsetStep = 150

                // When a level-up popup is due, the panels are left for the level-change chain to
                // animate instead.
                if (!showNextLevelReachedPopup) {
                    startInfoContainersSlideInAnimations(generalStartOffset, startOffsetStep)
                }

                // A differing level means a new level was reached since the last visit; only then
                // are the sync, play-count reset, listener call and stats update done.
                if (categoryLevel != lastShowedLevel) {
                    if (isLoggedInToFacebook) {
                        doServerSynchronization(category, categoryLevel)
                    }
                    resetSongPlayCount(category)
                    newLevelReachedListenerRef?.get()?.onNewLevelReached()

                    categoryStatsService.levelReached(category.id, categoryLevel)
                    setLastShowedForLevel(context, category.name, categoryLevel)
                    // The show counter restarts at 0 for the new level; otherwise it is
                    // incremented, so 4 previous shows become 5.
                    saveTimesShowedAsync(context.applicationContext, category.id, categoryLevel, 0)
                } else {
                    saveTimesShowedAsync(context.applicationContext, category.id, categoryLevel,
                        timesShowedForCurrentLevel + 1)
                }

                // Passes the old lastShowedLevel, so the panels first describe the previous level;
                // the callback then starts the animated switch to categoryLevel.
                toDoToGetViewHandler!!.setChallengesAndRewardsInfoTexts(category, lastShowedLevel, true) {
                    runLevelChangeAnimations(categoryLevel)
                }

            } else {
                toDoToGetViewHandler = ToDoToGetViewHandler(context, view!!, showNextLevelReachedPopup)
                toDoToGetViewHandler!!.setTrophyView(category.name, false)
            }
            // The header shows the level after the last one shown, e.g. 3 when the stored level is
            // 2.
            val nextGameNo = lastShowedLevel + 1
            with(levelNameViewHandler!!) {
                setLevelNoText(nextGameNo, false)
                setLevelNameText(category, nextGameNo)
                prepareUserAvatar()
            }

            // Whether facebook_friends_container is in the view decides between the full ranking
            // and the small layout with a toggle button.
            if (isLoggedInToFacebook) {
                scrollView = view?.findViewById(R.id.facebook_friends_horizontal_scroll_view)
                facebookFriendsContainer = view?.findViewById(R.id.facebook_friends_container)
                if (facebookFriendsContainer != null) {
                    syncPlayersScores(category.id)
                    serverSynchronizationService.getFacebookProfile(PlayersScoresProfileListener(this@CategoryProgressFragment, category))
                    isSmallScreen = false
                } else {
                    isSmallScreen = true

                    // Trace: the first tap inflates the stub as INVISIBLE and starts loading
                    // scores. The check below then sees it is not visible, makes it VISIBLE and
                    // shows the pressed icon. The second tap hides it and restores the normal
                    // icon.
                    facebookToggleButton?.setOnClickListener {
                        soundUtils.playSound(R.raw.pop_low)
                        if (!isFacebookFriendsInflated) {
                            isFacebookFriendsInflated = true
                            val viewStub = this@CategoryProgressFragment.view!!.findViewById<ViewStub>(R.id.facebook_small_layout_viewstub)
                            facebookFriendsOuterContainer = viewStub.inflate() as ViewGroup
                            facebookFriendsOuterContainer!!.visibility = View.INVISIBLE
                            facebookFriendsContainer = facebookFriendsOuterContainer!!.findViewById<ViewGroup>(R.id.facebook_friends_container)!!
                            syncPlayersScores(category.id)
                            serverSynchronizationService.getFacebookProfile(PlayersScoresProfileListenerAlt(this@CategoryProgressFragment, category))
                        }
                        if (facebookFriendsOuterContainer == null || facebookFriendsOuterContainer!!.visibility != View.VISIBLE) {
                            facebookFriendsOuterContainer?.visibility = View.VISIBLE
                            facebookToggleButton?.setImageResource(R.drawable.facebook_toggle_button_pressed)
                        } else {
                            facebookFriendsOuterContainer!!.visibility = View.INVISIBLE
                            facebookToggleButton?.setImageResource(R.drawable.facebook_toggle_button)
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the application context so the listener holds no reference to the activity; nothing
     * happens when the fragment is detached.
     */
    private fun doServerSynchronization(category: Category, level: Int) {
        activity?.applicationContext?.let {
            serverSynchronizationService.getFacebookProfile(ServerSyncProfileListener(it, category, level))
        }

    }

    /**
     * Runs on GlobalScope's IO pool, so it is not cancelled with the fragment. It refreshes scores
     * at most once per 10 minutes (600000 ms) per category. Example: last sync 1000000, now
     * 1500000, difference 500000, so the fetch is skipped.
     */
    private fun syncPlayersScores(categoryId: Int) = GlobalScope.launch(Dispatchers.IO) {
        val lastSync: Long = PlayerService.getLastFriendsScoresSynchronizationTimeInCategory(requireContext(),
            categoryId)
        val currentTimeMillis: Long = Date().time

        if (currentTimeMillis - lastSync > 10 * 60 * 1000) {
            // The timestamp is saved before the fetch, so a failed fetch also waits out the 10
            // minutes.
            PlayerService.saveLastFriendsScoresSynchronizationTimeInCategory(requireContext(),
                currentTimeMillis, categoryId)
            val playerDAO: PlayerDAO = PlayerDAO(requireContext())
            val allGtsPlayers: MutableList<Player> = playerDAO.allGtsPlayers
            // Players with no level in this category get level 1 before the fetch and the save.
            for (player: Player in allGtsPlayers) {
                if (player.categoriesLevels[categoryId] == null) {
                    player.categoriesLevels[categoryId] = 1
                }
            }
            // Fetch and save errors are only logged; the ranking is then built from whatever is
            // already stored.
            try {
                PlayerService.fetchPlayersScores(allGtsPlayers, requireContext())
                playerDAO.saveOrUpdateAllPlayersAndScoresWithUpdateTimestamp(allGtsPlayers)
            } catch (e: RequestInTheFutureException) {
                Log.e("GTS", e.message, e)
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }


    // Builds the ranking of players in the category, the current player included
    internal fun createPlayersScoresView(categoryId: Int, me: FacebookUser) {
        // Each build starts with fresh lists and counters, so views from a previous build are not
        // mixed into the new one.
        scoreOverlayContainers = ArrayList()
        friendsPictures = ArrayList()
        elementsAdded = 0
        currentPlayerPosition = 0
        val context: Context = requireContext()
        val playerDAO: PlayerDAO = PlayerDAO(context)
        val players: MutableList<Player?>? = playerDAO.getAllPlayersWithScoresInCategory(categoryId, 99999)
        // Counted before the current player is added, so 0 means there are no other players;
        // createOtherButtons uses it for placeholders.
        val usersWithQuizSize: Int = players?.size ?: 0

        // add myself to players
        val currentPlayer: Player = Player.fromFacebookUser(me)
        currentPlayer.pointsInCategories[categoryId] = scoreService.getScore(0, categoryId)
        currentPlayer.categoriesLevels[categoryId] = categoryLevel
        players!!.add(currentPlayer)

        //sort desc
        Collections.sort(players, object : Comparator<Player?> {
            override fun compare(p1: Player?, p2: Player?): Int =
                p1!!.pointsInCategories[categoryId]!!.compareTo(
                p2!!.pointsInCategories[categoryId]!!
            ) * -1
        })

        //handle current player position
        for (player in players) {
            if (player === currentPlayer) {
                break
            }
            ++currentPlayerPosition
        }
        // The position is worked out even without a container, but no views are built in that
        // case.
        if (facebookFriendsContainer == null) {
            return
        }
        facebookFriendsContainer!!.removeAllViews()

        // One listener for all items: when the first overlay is visible every item flips to
        // pictures, otherwise every item flips to scores, with 25 ms between items.
        val onClickListener: View.OnClickListener = View.OnClickListener {
            if (scoreOverlayContainers!![0].visibility == View.VISIBLE) {
                showPictures(25)
            } else {
                showScores(25)
            }
        }

        val inflater: LayoutInflater = LayoutInflater.from(context)
        for (i in players.indices) {
            val playerView: View = createPlayerView(categoryId, players!!, currentPlayer, onClickListener, inflater, i)
            playerView.setOnClickListener(onClickListener)
            facebookFriendsContainer!!.addView(playerView)
        }

        // The placeholder and invite buttons go in next, and the automatic picture/score flip is
        // allowed up to 4 runs in total.
        createOtherButtons(inflater, usersWithQuizSize)
        runAutoPointsAnimationInFirstXTimes(4)
    }

    private fun createPlayerView(categoryId: Int, players: MutableList<Player?>,
                                 currentPlayer: Player, onClickListener: View.OnClickListener, inflater: LayoutInflater,
                                 playerPosition: Int): View {
        // The current player gets the big layout, matched by facebookId rather than by object
        // identity.
        val player: Player? = players[playerPosition]
        val playerView: View
        val isCurrentPlayerView: Boolean
        if (player!!.facebookId == currentPlayer.facebookId) {
            playerView = inflater.inflate(R.layout.friend_facebook_image_big, null)
            isCurrentPlayerView = true
        } else {
            playerView = inflater.inflate(R.layout.friend_facebook_image, null)
            isCurrentPlayerView = false
        }

        val image: ImageView = playerView.findViewById(R.id.friend_picture)
        val scoreOverlayContainer: View = playerView.findViewById(R.id.score_overlay)
        // Appended in ranking order, which keeps index i aligned with friendsPictures and with the
        // shown position i+1.
        scoreOverlayContainers!!.add(scoreOverlayContainer)
        val score: TextView = playerView.findViewById(R.id.friend_score)
        score.text = player.pointsInCategories[categoryId].toString()
        (playerView.findViewById<View>(R.id.friend_position) as TextView).text = (playerPosition + 1).toString()
        val friendNameView: TextView? = playerView.findViewById(R.id.friend_name)
        // Every space becomes a line break, so a two-word name shows on two lines.
        friendNameView?.text = player.name.replace(Regex(" "), "\n")

        val pictureUrl: String? = player.pictureUrl

        val imageContainer: View? = playerView.findViewById(R.id.friend_image_container)
        // The callback fires on success and on failure alike, and IonCallback ignores the
        // exception, so failed loads still count toward elementsAdded.
        Ion.with(image)
            .transform(IonTransformation(requireContext().resources.getDimensionPixelSize(
                R.dimen.facebook_friend_score_big_picture_dimen), resources.displayMetrics.density)).placeholder(
                R.drawable.user_circle_small).error(R.drawable.user_circle_small).load(pictureUrl).setCallback(IonCallback(isCurrentPlayerView, imageContainer, players, this))

        friendsPictures!!.add(image)
        return playerView
    }

    /**
     * Holds the fragment and the image container weakly, so a pending load keeps neither alive. If
     * either is gone, or the layout has no friend_image_container, the load is not counted.
     */
    private class IonCallback(private val finalIsCurrentPlayerView: Boolean, view: View?,
                              players: MutableList<Player?>,
                              categoryProgressFragment: CategoryProgressFragment) : FutureCallback<ImageView> {

        private val categoryProgressFragmentRef: WeakReference<CategoryProgressFragment?> =
            WeakReference(categoryProgressFragment)

        private val containerRef: WeakReference<View?>? = view?.let { WeakReference(view) }

        private val players: MutableList<Player?> = players

        override fun onCompleted(e: Exception?, view: ImageView?) {
            if (categoryProgressFragmentRef.get() == null) {
                return
            }
            if (containerRef?.get() == null) {
                return
            }

            categoryProgressFragmentRef.get()!!.onPictureLoaded(finalIsCurrentPlayerView,
                containerRef?.get(), players)
        }

    }

    companion object {
        /**
         * Companion fields are shared by every instance and keep their values across fragments.
         */
        private var currentPlayerViewWidth = 0
        private var otherPlayerViewWidth = 0

        private const val RESULT_ACTIVITY_TIMES_DISPLAYED = "result_activity_times_displayed"

        private const val TIME_RUN = "times_run"


        private fun saveTimesShowedAsync(context: Context, categoryId: Int,
                                         gameNr: Int, timesDisplayed: Int) {
            // Runs on a plain thread with the application context passed in by prepareLayout.
            Thread(TimesShowedRunnable(context, categoryId, gameNr, timesDisplayed)).start()
        }


        /**
         * The key joins category id and level, e.g. category 5 and level 3 give
         * "result_activity_times_displayed_5_3"; a missing key reads as 0.
         */
        private fun getTimesShowed(context: Context, categoryId: Int, gameNr: Int): Int =
            context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
                .getInt(RESULT_ACTIVITY_TIMES_DISPLAYED + "_" + categoryId + "_" + gameNr, 0)

        internal fun saveTimesShowed(context: Context, categoryId: Int, gameNr: Int,
                                     timesDisplayed: Int) {
            val resultActivityTimesDisplayedKey: String =
                RESULT_ACTIVITY_TIMES_DISPLAYED + "_" + categoryId + "_" + gameNr
            context.getSharedPreferences("GTS", Context.MODE_PRIVATE).edit().putInt(resultActivityTimesDisplayedKey,
                timesDisplayed).apply()
        }

        /**
         * Uses its own preferences file, with the category name appended directly to the key
         * prefix; categoryName must not be null.
         */
        private fun getLastShowedLevel(context: Context, categoryName: String?): Int {
            val prefs: SharedPreferences = context.getSharedPreferences("category_progress_fragment_prefs",
                Context.MODE_PRIVATE)
            val lastShowedKey = "last_showed_for_level" + categoryName!!

            return prefs.getInt(lastShowedKey, 0)
        }

        fun setLastShowedForLevel(context: Context, categoryName: String?, level: Int) {
            context.getSharedPreferences("category_progress_fragment_prefs", Context.MODE_PRIVATE).edit().putInt("last_showed_for_level" +
                    categoryName!!, level).apply()
        }
    }

    /**
     * Called from IonCallback each time a picture load finishes.
     */
    private fun onPictureLoaded(isCurrentPlayerView: Boolean, view: View?, players: MutableList<Player?>) {
        elementsAdded++
        if (view != null && currentPlayerViewWidth == 0 || otherPlayerViewWidth == 0) {
            if (isCurrentPlayerView) {
                currentPlayerViewWidth = view!!.width
            } else {
                otherPlayerViewWidth = view!!.width
            }
        }
        // Once every player's picture has finished and no scroll has happened yet, the full layout
        // scrolls once after a one-second delay, so the current player's item comes into view.
        if (elementsAdded == players.size && !hasScrolled) {
            if (!isSmallScreen) {
                hasScrolled = true
                val mainThreadHandler: android.os.Handler = android.os.Handler()
                mainThreadHandler.postDelayed(
                    {
                        // Example: with otherPlayerViewWidth 100, currentPlayerPosition 3 and
                        // currentPlayerViewWidth 150, scrollSize is 100 * 3 + 150 = 450. A
                        // 300-wide scroll view then scrolls right by 150. When the current player's
                        // view already fits, the offset is negative and scrollBy moves left.
                        val scrollSize: Int = otherPlayerViewWidth * currentPlayerPosition + currentPlayerViewWidth
                        val scrollOffset: Int = scrollSize - scrollView!!.width
                        scrollView!!.scrollBy(scrollOffset, 0)
                    }, 1000)
            }
        }
    }

    /**
     * The local name refers to facebook_friends_buttons_container, not to the ranking field; the
     * view!! requires the fragment's view to exist.
     */
    private fun createOtherButtons(inflater: LayoutInflater, usersWithQuizSize: Int) {
        // fake Quiz-players if not present
        val facebookFriendsContainer: ViewGroup = view!!.findViewById<View>(R.id.facebook_friends_buttons_container) as ViewGroup
        // With no other players, two identical placeholders with "??" as their position fill the
        // row.
        if (usersWithQuizSize == 0) {
            val fake1: View = inflater.inflate(R.layout.friend_facebook_image, null)
            (fake1.findViewById<View>(R.id.friend_picture) as ImageView).setImageResource(R.drawable.facebook_friend_man)
            (fake1.findViewById<View>(R.id.friend_position) as TextView).text = "??"
            val fake2: View = inflater.inflate(R.layout.friend_facebook_image, null)
            (fake2.findViewById<View>(R.id.friend_picture) as ImageView).setImageResource(R.drawable.facebook_friend_man)
            (fake2.findViewById<View>(R.id.friend_position) as TextView).text = "??"
            facebookFriendsContainer.addView(fake2)
            facebookFriendsContainer.addView(fake1)
        }

        //add invite friend button
        val addFriendView: View = inflater.inflate(R.layout.friend_facebook_image, null)
        (addFriendView.findViewById<View>(R.id.friend_picture) as ImageView).setImageResource(R.drawable.facebook_add_friend_button)
        // The invite button has no rank, so its position label is hidden but still takes its
        // space.
        addFriendView.findViewById<View>(R.id.friend_position).visibility = View.INVISIBLE

        // animate the invite button when there are no other players
        val mainThreadHandler: android.os.Handler = android.os.Handler()
        if (usersWithQuizSize == 0) {
            val smallZoomAnimation: Animation = AnimationUtils.loadAnimation(requireContext(), R.anim.samll_zoom)
            // fillAfter keeps the zoom's last frame instead of snapping back.
            smallZoomAnimation.fillAfter = true

            launch(Dispatchers.Main) {
                runInviteButtonZoom(mainThreadHandler, addFriendView, smallZoomAnimation)
            }

        }
        facebookFriendsContainer.addView(addFriendView)
        // The listener sits on the whole buttons container, so a tap anywhere in it opens the
        // system share chooser with the invite text.
        facebookFriendsContainer.setOnClickListener {
            val sendIntent: Intent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, "Play with me: http://share.example/invite")
            sendIntent.putExtra(Intent.EXTRA_TITLE, "Invite your friends!")
            startActivity(Intent.createChooser(sendIntent, "Invite your friends!"))
        }
    }


    /**
     * Walks from the last item to the first, one item per delay step; with 5 players and a 25 ms
     * delay the sweep takes about 125 ms. If the activity is gone, a step just waits.
     */
    internal fun showPictures(delay: Int) {
        val activityRef: WeakReference<FragmentActivity?> = WeakReference(activity)
        launch(Dispatchers.Main) {
            for (i in friendsPictures!!.indices.reversed()) {
                activityRef.get()?.runOnUiThread {
                    friendsPictures!![i].visibility = View.VISIBLE
                    scoreOverlayContainers!![i].visibility = View.INVISIBLE
                }
                delay(delay.toLong())
            }
        }
    }

    /**
     * Mirror of showPictures, walking from the first item to the last.
     */
    internal fun showScores(delay: Int) {
        val activityRef: WeakReference<FragmentActivity?> = WeakReference(activity)
        launch(Dispatchers.Main) {
            for (i in friendsPictures!!.indices) {
                activityRef.get()?.runOnUiThread {
                    friendsPictures!![i].visibility = View.INVISIBLE
                    scoreOverlayContainers!![i].visibility = View.VISIBLE
                }
                delay(delay.toLong())
            }
        }
    }

    /**
     * The qualified name calls the package-level function; an unqualified call inside the class
     * would resolve to this member.
     */
    private fun resetSongPlayCount(category: Category) = GlobalScope.launch(Dispatchers.IO) {
            guess.song.music.pop.quiz.fragments.resetSongPlayCount(category, this@CategoryProgressFragment)
    }

    /**
     * onNewLevelReached fires in prepareLayout on a level change; onNewLevelAnimationsFinished
     * fires when startNewLevelAnimations ends, on either of its paths.
     */
    interface NewLevelReachedListener {
        fun onNewLevelReached()

        fun onNewLevelAnimationsFinished()
    }

    /**
     * Rewards start one step after challenges, e.g. 200 and 350 ms when called from
     * startNewLevelAnimations.
     */
    private fun startInfoContainersSlideInAnimations(generalStartOffset: Int, startOffsetStep: Int) {
        slideInAnim1!!.startOffset = generalStartOffset.toLong()
        slideInAnim2!!.startOffset = (generalStartOffset + startOffsetStep).toLong()

        challengesOuterContainer!!.startAnimation(slideInAnim1)
        rewardsOuterContainer!!.startAnimation(slideInAnim2)
    }


    private fun getSlideInAnimation(container: View?): Animation {
        val slideIn: Animation = AnimationUtils.loadAnimation(requireContext(), R.anim.info_container_slide_in_animation)
        slideIn.setAnimationListener(SlideInAnimationListener(container))
        return slideIn
    }

    private fun getAnimation(resId: Int): Animation = AnimationUtils.loadAnimation(requireContext(), resId)

    /**
     * categoryCompletedString is a format string that receives the category name. Tapping the
     * button dismisses the popup and then animates to categoryLevel.
     */
    internal fun showLevelCompletedDialog(categoryCompletedString: String, startAnimationForLevel: Int) {
        val congratsMsg: String = String.format(categoryCompletedString, category!!.name)
        val dialog = CategoryCompletedPopup.getInstance(congratsMsg,
            startAnimationForLevel,
            requireContext().getString(R.string.ok_thanks))
        dialog.setTextButtonListener({ popup, _ ->
            popup.dismiss()
            startNewLevelAnimations(categoryLevel)
        })
        childFragmentManager.beginTransaction().run {
            add(dialog, "congrats_popup")
            // commitAllowingStateLoss lets the popup be added after the state has been saved, at
            // the cost of losing it on restore.
            commitAllowingStateLoss()
        }
    }

    internal fun showNewLevelReachedDialog(reachedLevel: Int) {
        val dialog = NewLevelReachedPopup()
        val args: Bundle = Bundle()
        args.putInt("reached_level", reachedLevel)
        args.putSerializable("category", category)
        args.putInt("category_id", category!!.id)
        args.putString("category_level", category!!.name)
        dialog.arguments = args
        // Not cancelable, so it closes only through its own dismissal, which starts the new-level
        // animations.
        dialog.isCancelable = false
        dialog.setOnDismissListener({ startNewLevelAnimations(categoryLevel) })
        try {
            childFragmentManager.beginTransaction().run {
                BugsService.log("CategoryProgressFragment - adding congrats_popup[2]")
                add(dialog, "congrats_popup")
                commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            // If adding the popup throws, the method returns, and no new-level animation starts
            // from this path.
            return
        }
    }

    /**
     * Slides challenges out after 1000 ms and rewards after 1150 ms; the listener continues the
     * chain once the rewards slide-out ends.
     */
    private fun runLevelChangeAnimations(startAnimationForLevel: Int) {
        createAndRunInfoContainersSlideOutAnimation(1000,
            150,
            guess.song.music.pop.quiz.fragments.LevelChangeAnimationListener(startAnimationForLevel, this))

    }

    /**
     * Example: moving to level 3 of 10 sets the info texts for level 3 and shows 4 in the header.
     * At or above the maximum level, the trophy replaces the panels and the listener is told the
     * animations are done.
     */
    private fun startNewLevelAnimations(startAnimationForLevel: Int) {
        val category: Category = category!!

        if (startAnimationForLevel >= CategoryServiceNew.getMaxLevelsInCategory(category)) {
            toDoToGetViewHandler!!.setTrophyView(category.name, false)
            newLevelReachedListenerRef?.get()?.onNewLevelAnimationsFinished()
            return
        }
        toDoToGetViewHandler!!.setChallengesAndRewardsInfoTexts(category, startAnimationForLevel, false)

        if (startAnimationForLevel < CategoryServiceNew.getMaxLevelsInCategory(category)) {
            startInfoContainersSlideInAnimations(200, 150)
        }

        rewardsOuterContainer!!.visibility = View.INVISIBLE
        lightOnProgressLights(startAnimationForLevel)
        levelNameViewHandler!!.setLevelNameText(category, startAnimationForLevel + 1)
        levelNameViewHandler!!.setLevelNoText(startAnimationForLevel + 1, false)
    }

    /**
     * Attached to the later slide-out: it hides the challenges panel and forwards only when the
     * offset is above 600 ms, which holds for the 1150 ms used by runLevelChangeAnimations.
     */
    private class SlideOutAnimationListener(val listener: Animation.AnimationListener,
                                            categoryProgressFragment: CategoryProgressFragment) : BasicAnimationListener() {

        private val categoryProgressFragmentRef: WeakReference<CategoryProgressFragment?>

        init {
            categoryProgressFragmentRef = WeakReference(categoryProgressFragment)
        }

        override fun onAnimationEnd(animation: Animation) {
            categoryProgressFragmentRef.get()!!.challengesOuterContainer!!.visibility = View.INVISIBLE
            if (animation.startOffset > 600) {
                listener.onAnimationEnd(animation)
            }
        }
    }

    private class LevelChangeAnimationListener(val startAnimationForLevel: Int,
                                               categoryProgressFragment: CategoryProgressFragment) : BasicAnimationListener() {

        private val categoryProgressFragmentRef: WeakReference<CategoryProgressFragment?>

        init {
            categoryProgressFragmentRef = WeakReference(categoryProgressFragment)
        }

        override fun onAnimationEnd(animation: Animation) {
            categoryProgressFragmentRef.get().let {
                if (animation.startOffset > 600) {
                    categoryProgressFragmentRef.get()!!.startNewLevelAnimations(startAnimationForLevel)
                }

            }
        }
    }

    private fun lightOnProgressLights(startAnimationForLevel: Int) {
        getAnimation(R.anim.light_on)

        newLevelReachedListenerRef?.get()?.onNewLevelAnimationsFinished()
    }

    /**
     * Two separate Animation instances are needed because each view gets its own start offset.
     * Only the second one carries the chain listener, so the chain continues after both panels
     * have gone.
     */
    private fun createAndRunInfoContainersSlideOutAnimation(generalStartOffset: Int, startOffsetStep: Int,
                                                            listener: Animation.AnimationListener) {
        val slideOut1: Animation = AnimationUtils.loadAnimation(requireContext(),
            R.anim.info_container_slide_out_animation)
        val slideOut2: Animation = AnimationUtils.loadAnimation(requireContext(),
            R.anim.info_container_slide_out_animation)

        slideOut1.setAnimationListener(object : BasicAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                challengesOuterContainer!!.visibility = View.INVISIBLE
            }
        })
        slideOut2.setAnimationListener(SlideOutAnimationListener(listener, this))
        slideOut1.startOffset = generalStartOffset.toLong()
        slideOut2.startOffset = (generalStartOffset + startOffsetStep).toLong()

        challengesOuterContainer!!.startAnimation(slideOut1)
        rewardsOuterContainer!!.startAnimation(slideOut2)
    }


    /**
     * Stored weakly; a listener that is collected simply receives no more calls.
     */
    fun setNewLevelReachedListenerRef(newLevelReachedListener: NewLevelReachedListener) {
        this.newLevelReachedListenerRef = WeakReference(newLevelReachedListener)
    }


    /**
     * Sleeps 6 s on its own thread, then posts to the handler. Example with 3 players: pictures
     * flip at 0, 1 and 2 s after the post, and the score sweep starts at 3 s. An interrupt only
     * shortens the wait.
     */
    private class AutoPointsRunnable(val mainThreadHandler: Handler,
                                             categoryProgressFragment: CategoryProgressFragment) : Runnable {

        private val categoryProgressFragmentRef: WeakReference<CategoryProgressFragment?>

        init {
            categoryProgressFragmentRef = WeakReference(categoryProgressFragment)
        }

        override fun run() {
            try {
                Thread.sleep(6000)
            } catch (e: InterruptedException) {
            }
            mainThreadHandler.post {
                val categoryProgressFragment = categoryProgressFragmentRef.get() ?: return@post
                // showPictures and showScores each launch their own coroutine and return at once,
                // so the second starts only after a wait as long as the first sweep.
                categoryProgressFragment.launch {
                    categoryProgressFragment.showPictures(1000)
                    delay((categoryProgressFragment.friendsPictures?.size ?: 0) * 1000L)
                    categoryProgressFragment.showScores(1000)
                }
            }
        }
    }

    /**
     * Holds only the application context, so the background write does not keep the fragment or
     * activity alive.
     */
    private class TimesShowedRunnable(val applicationContext: Context, val categoryId: Int,
                                      val gameNr: Int, val timesDisplayed: Int) : Runnable {
        override fun run() {
            saveTimesShowed(applicationContext, categoryId, gameNr, timesDisplayed)
        }
    }

    /**
     * Called on a background thread; any failure, such as requireContext on a detached fragment,
     * is logged and the count is left unsaved.
     */
    private fun saveTimesAnimationRun(timesDisplayed: Int) {
        try {
            requireContext().getSharedPreferences("GTS", Context.MODE_PRIVATE)
                .edit().putInt(TIME_RUN, timesDisplayed).apply()
        } catch (e: Exception) {
            e.message?.let { Log.e("GTS", it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

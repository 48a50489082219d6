/*
 * Shows the outcome of a finished quiz round. On first creation it records the round's scores and
 * uploads them to the leaderboards. A new best score is also sent to friends with lower scores. It
 * then fires the round-finished event that drives challenges and the category level, tries to
 * unlock achievements and fills the summary and progress fragments. A flag written in
 * onSaveInstanceState makes a re-created activity skip all of that and only show the bottom
 * buttons. calculateRoundStatistics must run before the leaderboard upload and fireEvents, because
 * it fills categoryId, currentPoints, totalPoints and monthScoresGroupId, which they read. The
 * bottom buttons show an interstitial before returning to the categories or starting a new round,
 * and a logged-out player gets a pulsing Facebook button that opens a login popup.
 */
package guess.song.music.pop.quiz.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

import androidx.core.app.TaskStackBuilder

import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.stats.service.CategoryStatsService
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.animations.BasicAnimationListener
import com.veldazo.mobile.tools.commonutils.ThreadUtils
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.score.ScoreService
import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.adverts.AdmobInterstitial
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.core.FacebookUser
import com.facebook.FacebookCallback
import com.facebook.FacebookException

import guess.song.music.pop.quiz.achivement.AchievementManager
import guess.song.music.pop.quiz.achivement.achievements.FakeMusicMasterCandidate
import guess.song.music.pop.quiz.challange.ChallengeManager
import guess.song.music.pop.quiz.challange.ChallengeManagerFactory
import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.dialogs.FacebookLoginPopup
import guess.song.music.pop.quiz.fragments.CategoryProgressFragment
import guess.song.music.pop.quiz.fragments.RoundDetailsFragment
import guess.song.music.pop.quiz.fragments.RoundSummaryFragment
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory
import guess.song.music.pop.quiz.game.GameState
import guess.song.music.pop.quiz.game.event.RoundFinishedEvent
import guess.song.music.pop.quiz.game.event.manager.GameEventManager
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.Player
import guess.song.music.pop.quiz.model.ResultActivityExtras
import guess.song.music.pop.quiz.service.CategoryService
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.utils.GlobalOkHttpClient
import guess.song.music.pop.quiz.utils.Utils
import guess.song.music.pop.quiz.views.PaddingsHolder

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.HashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.koin.android.ext.android.inject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import cyrotro.song.music.pop.quiz.R

/**
 * Listens to the progress fragment so the bottom buttons are hidden while a new-level animation
 * plays and come back when it ends.
 */
class ResultActivity : AbstractActivityGTS(), CategoryProgressFragment.NewLevelReachedListener {

    @JvmField
    internal var bottomButtons: View? = null

    @JvmField
    internal var newRoundDetailsContainer: View? = null

    @JvmField
    internal var popupsContainer: View? = null

    @JvmField
    internal var resultActivityExtras: ResultActivityExtras? = null

    @JvmField
    internal var category: Category? = null

    @JvmField
    internal var categoryName: String? = null

    @JvmField
    internal var totalPoints: Int = 0

    @JvmField
    internal var categoryId: Int = 0

    @JvmField
    internal var currentPoints: Int = 0

    @JvmField
    internal var hasBestScore: Boolean = false

    @JvmField
    internal var currentAvgTime: Float = 0.toFloat()

    @JvmField
    internal var currentCombos: Int = 0

    /**
     * Level before the round, read in onCreate; fireEvents increments it when the challenges
     * report the next level.
     */
    internal var categoryLevel: Int = 0

    private var facebookLoginPopup: FacebookLoginPopup? = null
    /**
     * Makes sure the details fragment is added once; later taps only animate the container.
     */
    private var areDetailsAdded = false
    /**
     * Group id of the current monthly leaderboard, set in calculateRoundStatistics.
     */
    private var monthScoresGroupId: Int = 0

    private var categoryProgressFragment: CategoryProgressFragment? = null

    private val soundUtils: SoundUtils by inject()
    private val coinsService: CoinsService by inject()
    private val serverSynchronizationService: ServerSynchronizationService by inject()
    /**
     * The named binding picks the ScoreService registered under this name.
     */
    private val scoreService: ScoreService by inject(name = "pointsScoreService")
    private val categoryStatsService: CategoryStatsService by inject()
    private val leaderboardService: LeaderboardService by inject()

    /**
     * Set only when the Facebook button is shown to a logged-out player; onPause stops its loop.
     */
    private var buttonAnimRunnable: FacebookToggleButtonRunnable? = null

    /**
     * Loops on its own thread and posts a zoom animation every 5 seconds until cancelled. The
     * Handler is created in the constructor, so posts go to the looper of the thread that builds
     * the runnable, here the main thread.
     */
    class FacebookToggleButtonRunnable(context: Context,
                                       facebookToggleButton: View) : Runnable {
        private val handler: Handler = Handler()
        /**
         * Once false, the loop ends after its current sleep, so stopping can take up to 5 s.
         */
        private var runButtonAnim = true
        private val zoomAnim: Animation
        /**
         * Held weakly so the looping thread does not keep the view, and with it the activity,
         * alive.
         */
        private val facebookToggleButton: WeakReference<View>

        init {
            this.facebookToggleButton = WeakReference(facebookToggleButton)
            zoomAnim = AnimationUtils.loadAnimation(context.applicationContext, R.anim.samll_zoom)
            // Keeps the zoomed state after each run instead of snapping back.
            zoomAnim.fillAfter = true
        }

        internal fun cancelButtonAnim() {
            runButtonAnim = false
        }

        override fun run() {
            while (runButtonAnim) {
                handler.post {
                    // The view may be gone between posts; a cleared reference just skips that
                    // pass.
                    if (facebookToggleButton.get() != null) {
                        facebookToggleButton.get()?.startAnimation(zoomAnim)
                    }
                }

                ThreadUtils.sleep(5000L)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Nothing restarts the loop on resume, because the button is set up only in onCreate.
        if (buttonAnimRunnable != null) {
            buttonAnimRunnable!!.cancelButtonAnim()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.result)
        setAdview()
        // runBlocking lets onCreate call the suspend showFacebookToggleButtonIfLoggedOut; onCreate
        // waits until the whole block has run.
        runBlocking {
            // True only when the activity is rebuilt from saved state, which keeps scores and
            // events from being submitted twice.
            val wasShowed = savedInstanceState != null && savedInstanceState.getBoolean("was_showed", false)

            resultActivityExtras = intent.getSerializableExtra("resultActivityExtras") as ResultActivityExtras?
            categoryName = intent.getStringExtra("categoryName")
            bottomButtons = findViewById(R.id.bottom_buttons)
            newRoundDetailsContainer = findViewById(R.id.round_details_container)
            popupsContainer = findViewById(R.id.popups_container)
            // The cast expects the layout to hold a CategoryProgressFragment under this id; the
            // listener set here drives the bottom-button visibility.
            categoryProgressFragment = supportFragmentManager.findFragmentById(R.id.category_progress_fragment) as CategoryProgressFragment
            categoryProgressFragment!!.setNewLevelReachedListenerRef(this@ResultActivity)

            // Local copy so the null check smart-casts for the rest of the block.
            val resultActivityExtras = resultActivityExtras
            if (resultActivityExtras != null) {
                category = resultActivityExtras.category

                if (!wasShowed) {
                    // Must come first: the stats, leaderboard and event calls below read the
                    // fields it fills.
                    calculateRoundStatistics(resultActivityExtras)
                    categoryStatsService.finished(categoryId)
                    // A player logged in to Facebook has the round's scores sent to the leaderboards.
                    if (FacebookSupportService.isLoggedInToFacebook(this@ResultActivity)) {
                        FacebookSupportService.getSavedFacebookProfile(this@ResultActivity)?.let { submitScoresToLeaderboards(it) }
                    }

                    val pointsInLastRound = resultActivityExtras.points
                    // The round's best streak.
                    val songGuessedInRowInRound = resultActivityExtras.combos
                    // Read before fireEvents, which raises it when the round reaches the next level.
                    categoryLevel = CategoryService.getCategoryLevel(this@ResultActivity, categoryId)
                    // Gets totalPoints after this round's score was added.
                    fireEvents(pointsInLastRound, totalPoints, songGuessedInRowInRound, resultActivityExtras)
                    tryUnlockAchievements()

                    val roundSummaryFragment = supportFragmentManager.findFragmentById(R.id.round_summary_fragment) as RoundSummaryFragment
                    // The fragment shows the average time, the points and whether they set a new
                    // best.
                    roundSummaryFragment.prepareResultLayout(currentAvgTime, currentPoints, resultActivityExtras, false, hasBestScore)
                    // prepareLayout draws no trophy from its last argument.
                    categoryProgressFragment!!.prepareLayout(category!!, categoryLevel, 0)
                    showFacebookToggleButtonIfLoggedOut()

                    // Runs on an IO thread so the GameState read stays off the main thread.
                    GlobalScope.launch(Dispatchers.IO) {
                        tryUnlockFirstFakeAchievement()
                    }
                } else {
                    // A restored screen plays no level animation, so nothing would show the
                    // buttons otherwise.
                    bottomButtons?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Logged out, the progress fragment's Facebook button opens the login popup and zooms every
     * 5 s until onPause.
     */
    private suspend fun showFacebookToggleButtonIfLoggedOut() {
        // Returns quietly if the layout has no such button.
        val facebookToggleButton = findViewById<View>(R.id.facebook_toggle_button) ?: return
        if (!FacebookSupportService.isLoggedInToFacebook(this)) {
            facebookToggleButton.setOnClickListener(FacebookLoginClickListener())
            buttonAnimRunnable = FacebookToggleButtonRunnable(this, facebookToggleButton)
            // A plain thread runs the loop until onPause cancels it.
            Thread(buttonAnimRunnable).start()
        }
    }

    /**
     * Called on an IO thread from onCreate. Once GameState's guessed-song count reaches the
     * candidate's totalSteps, the flag read by isFirstFakeAchievementUnlocked is stored. The
     * shared candidate then gets the count as currentSteps and stays marked not unlocked. For
     * example, with totalSteps 50 and 52 songs guessed, the flag is stored and currentSteps
     * becomes 52.
     */
    internal fun tryUnlockFirstFakeAchievement() {
        val songGuessed = GameState.getInstance(applicationContext).songGuessed
        val fakeAchievement = FakeMusicMasterCandidate.INSTANCE
        if (songGuessed >= fakeAchievement.totalSteps) {
            setFirstFakeAchievementUnlocked()
            fakeAchievement.currentSteps = songGuessed
            fakeAchievement.isUnlcked = false
            val notifiationIconId = applicationInfo.icon
            val intent = Intent(this, MainAActivity::class.java)
            intent.putExtra("google_plus_login", true)
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntent(intent)
        }
    }

    private fun setFirstFakeAchievementUnlocked() {
        // apply writes asynchronously; the companion's isFirstFakeAchievementUnlocked reads the
        // same key.
        val prefs = getSharedPreferences("GTS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("first_fake_achievement_unlocked", true).apply()
    }

    /**
     * Returns a Set of Google Cloud Messaging IDs of players whose score in the
     * current category is lower than currentPoints or not known.
     */
    internal fun getGcmIdsOfPlayersWithLowerScore(players: List<Player>): Set<String> {
        val gcmIds = HashSet<String>()
        for (player in players) {
            val points = player.pointsInCategories[categoryId]
            // An equal score also excludes a player. With currentPoints 120, friends at 120 or 150
            // are skipped, while one at 90 or with no entry for this category is kept.
            if (points != null && points.toInt() >= currentPoints) {
                continue
            }

            for (gcm in player.gcmIds) {
                // trim drops every character up to and including space, so blank IDs are skipped;
                // the set also merges IDs shared by several players.
                if ("" != gcm.trim { it <= ' ' }) {
                    gcmIds.add(gcm)
                }

            }
        }

        return gcmIds
    }

    /**
     * Runs on an IO thread. The two total-score entries are sent only if totalPoints is at most
     * (category count + 5) times the per-category maximum. For example, 20 categories and a
     * maximum of 1000 give a 25000 ceiling. The two category entries are sent only if
     * currentPoints is at most that maximum. Any exception is logged, so a failed upload never
     * reaches the screen.
     */
    internal fun submitScoresToLeaderboards(facebookUser: FacebookUser) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val categories = CategoryServiceNew.getAllCategories()
                val maxLeadeboardScore = Utils.getIntValue(getString(R.string.leaderboard_max_score_in_category), Integer.MAX_VALUE)
                val maxScoreSingleScoreEntry = (categories.size + 5) * maxLeadeboardScore
                val onScoreUpdatedListener = ScoreUpdatedLogger()
                if (totalPoints <= maxScoreSingleScoreEntry) {
                    // Each pair sends the all-time group "0" with false and the monthly group with
                    // true.
                    leaderboardService.updatePlayerScoreAsync(0, scoreService.getGroupScore("0"),
                            facebookUser.id, false, "sstlt", onScoreUpdatedListener)
                    leaderboardService.updatePlayerScoreAsync(0,
                            scoreService.getGroupScore(monthScoresGroupId.toString()), facebookUser.id, true,
                            "sstlt", onScoreUpdatedListener)
                }
                if (currentPoints <= maxLeadeboardScore) {
                    // Reads the stored scores for this category, which calculateRoundStatistics
                    // has already updated.
                    leaderboardService.updatePlayerScoreAsync(category!!.id, scoreService.getScore(0, categoryId),
                            facebookUser.id, false, "sstlc", onScoreUpdatedListener)
                    leaderboardService.updatePlayerScoreAsync(category!!.id,
                            scoreService.getScore(monthScoresGroupId, categoryId), facebookUser.id, true, "sstlc",
                            onScoreUpdatedListener)
                }
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }

        }
    }

    /**
     * Queues one request per non-empty ID; a failure on one ID is logged and the loop goes on to
     * the next.
     */
    internal fun sendMessagesToPlayersWithLowerScore(user: FacebookUser?, gcmIds: Set<String>) {
        val server = getString(R.string.gcm_host)

        for (gcmIdPrefix in gcmIds.filter { it.length > 0 }) {
            try {
                // The player and category names are URL-encoded because they go into the query
                // string.
                GlobalOkHttpClient.INSTANCE.enqueueNewCall(server + "p2pmessage/player?gcmIds=" + gcmIdPrefix + "&score=" + currentPoints + "&categoryId=" + categoryId + "&playerName=" + URLEncoder.encode(user!!.name, "UTF-16") + "&categoryName=" + URLEncoder.encode(category!!.name.toString(), "UTF-8") + "&playerId=" + user.id, ResultActivityUtil.SendMessageCallback())
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }

    /**
     * Without a server date, getLongDate gives 0; the device clock is used then and a fresh server
     * date is requested. The round's values are copied from the extras, and the score is submitted
     * to both the all-time group 0 and the monthly group. Only the all-time result sets
     * hasBestScore: a stored 100 and a round of 120 give true, and totalPoints is re-read after
     * that submission.
     */
    fun calculateRoundStatistics(resultActivityExtras: ResultActivityExtras) {
        var currentTime: Long? = leaderboardService.getLongDate()
        if (currentTime != null && currentTime == 0L) {
            currentTime = Date().time
            leaderboardService.getDateFromServer()
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime!!

        monthScoresGroupId = leaderboardService.montlhyLeaderboardGroupId
        categoryId = resultActivityExtras.categoryId
        currentPoints = resultActivityExtras.points
        currentAvgTime = resultActivityExtras.avgTime
        currentCombos = resultActivityExtras.combos

        hasBestScore = scoreService.submitLevelScoreIfItsBetter(0, categoryId, currentPoints)
        scoreService.submitLevelScoreIfItsBetter(monthScoresGroupId, categoryId, currentPoints)

        totalPoints = scoreService.getGroupScore("0")
        scoreService.getGroupScore(monthScoresGroupId.toString())
        // Friends are messaged only for a new all-time best.
        if (hasBestScore) messageFriendsWithLowerScore()
    }

    /**
     * A new best score of a logged-in player goes to the friends who play the category with a
     * lower score.
     */
    private fun messageFriendsWithLowerScore() = GlobalScope.launch(Dispatchers.IO) {
        if (!FacebookSupportService.isLoggedInToFacebook(applicationContext)) return@launch
        serverSynchronizationService.getFacebookProfile(object : ServerSynchronizationService.OnProfileLoadedListener {
            override fun onProfileLoaded(profile: FacebookUser) {
                val friends = PlayerDAO(applicationContext).getAllPlayersWithScoresInCategory(categoryId, Int.MAX_VALUE)
                sendMessagesToPlayersWithLowerScore(profile, getGcmIdsOfPlayersWithLowerScore(friends))
            }
        })
    }

    internal fun wasAppDialogShown(): Boolean {
        // Reads a single flag, false when it was never written.
        return getSharedPreferences("cow_shown", Context.MODE_PRIVATE).getBoolean("shown", false)
    }

    internal fun tryUnlockAchievements() {
        // Achievement popups appear in popupsContainer; the work runs on the shared single-thread
        // executor.
        AchievementManager.getInstance(applicationContext)
                .tryUnlockAchievements(popupsContainer, Utils.singleThreadExecutor)
    }

    /**
     * Builds the round-finished event from this round's data and has GameEventManager notify its
     * observers and save the game state. The same event then updates the challenges loaded for the
     * category's current level. When they report the next level, categoryLevel goes up and the
     * saved level is capped at the level count. For example, level 4 of 5 saves 5, while level 5
     * of 5 makes categoryLevel 6 but still saves 5.
     */
    internal fun fireEvents(pointsInLastRound: Int, totalPoints: Int, songGuessedInRowInRound: Int,
                            resultActivityExtras: ResultActivityExtras) {
        val event = RoundFinishedEvent(1)
        event.pointsInLastRound = pointsInLastRound
        event.categoryId = categoryId

        // Prefer the known category name, then the one from the extras, then a lookup by id
        val name = category!!.name
        val categoryName = this.categoryName
        if (categoryName != null) {
            event.categoryName = categoryName
        } else if (name != null) {
            event.categoryName = name
        } else {
            val extrasCategoryName = resultActivityExtras.category.name
            if (extrasCategoryName != null) {
                event.categoryName = extrasCategoryName
            } else {
                event.categoryName = CategoryServiceNew.getCategoryNameById(applicationContext, categoryId)
            }
        }

        event.totalPoints = totalPoints
        event.songGuessedInRound = resultActivityExtras.songGuessed
        event.songGuessedInRowInRound = songGuessedInRowInRound
        event.correctAnswersAvgTime = currentAvgTime
        event.coinsGainedInLastRound = resultActivityExtras.coints
        // Only correct answers add their time, which the event collects for its answer-time data.
        for (answer in resultActivityExtras.historyAnswers) {
            if (answer.isAnswerCorrect) {
                event.addCorrectAnswerTime(answer.time)
            }
        }
        GameEventManager.getInstance(this).notifyObserversAndSaveGameState(Utils.singleThreadExecutor, event)

        val challengeManager: ChallengeManager = ChallengeManagerFactory.getInstance(this)
        // Loaded for the level before any increment, so the check judges the level just played.
        challengeManager.loadChallenges(category!!.id, categoryLevel, category!!.isSpecial)
        challengeManager.updateState(event)
        if (challengeManager.hasReachedNextLevel()) {
            // The prefix increment also updates the field, so later readers see the new level.
            val nextLevel = ++categoryLevel
            val levelsNo = if (category!!.isSpecial) {
                EnumLevelConfigProviderForSpecialCategory.getLevelsNo()
            } else {
                EnumLevelConfigProvider.getLevelsNo()
            }
            CategoryService.saveCategoryLevel(this, categoryId, Math.min(nextLevel, levelsNo))
        }
    }

    override fun onBackPressed() {
        // Back acts like the categories button, including the interstitial and the sound.
        toCategories(null)
    }

    fun playAgain(v: View) {
        // The round starts from the interstitial callback, while the sound and pressed look apply
        // at once.
        AdmobInterstitial.showAndDo(this) { startRoundActivity() }

        soundUtils!!.playSound(R.raw.pop_low)

        val buttonPlayAgain = findViewById<View>(R.id.play_again_1)
        // Keep the original padding, changing the background may reset it
        val p = PaddingsHolder(buttonPlayAgain.paddingTop, buttonPlayAgain.paddingBottom, buttonPlayAgain.paddingLeft,
                buttonPlayAgain.paddingRight)

        buttonPlayAgain.setBackgroundResource(R.drawable.orange_purple_pressed)
        buttonPlayAgain.setPadding(p.left, p.top, p.right, p.bottom)
    }

    private fun startRoundActivity() {
        val context = this
        // Posting moves finish and the new start to a later pass of the current thread's message
        // loop.
        Handler().post {
            this@ResultActivity.finish()

            val i = Intent(context, RoundActivity::class.java)
            i.putExtra("category", category)
            // With CLEAR_TOP and SINGLE_TOP, an existing RoundActivity in the task is reused
            // instead of stacked.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)

            overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
        }
    }

    fun toCategories(v: View?) {
        // v may be null because onBackPressed calls this too.
        AdmobInterstitial.showAndDo(this) { startCategoriesActivity() }

        soundUtils!!.playSound(R.raw.pop_low)

        val toCategories1 = findViewById<View>(R.id.to_categories_1)
        // Keep the original padding, changing the background may reset it
        val p = PaddingsHolder(toCategories1.paddingTop, toCategories1.paddingBottom, toCategories1.paddingLeft,
                toCategories1.paddingRight)

        toCategories1.setBackgroundResource(R.drawable.orange_purple_pressed)
        toCategories1.setPadding(p.left, p.top, p.right, p.bottom)
    }

    private fun startCategoriesActivity() {
        finish()
        val i = Intent(this, CategoriesActivity::class.java)
        // Both extras go to CategoriesActivity, which is reused if it is already in the task.
        i.putExtra("singleMode", true)
        i.putExtra("afterResult", true)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(i)
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    override fun onStop() {
        // When signed in to games, the games client is disconnected on the main thread after the
        // screen stops.
        GlobalScope.launch(Dispatchers.Main) {
            if (GPlusSupportUtils.hasSignedInToGPlus(applicationContext)) {
                AchievementManager.getInstance(applicationContext)!!.disconnectGamesClient()
            }
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read by onCreate on re-creation so the round is not processed a second time.
        outState.putBoolean("was_showed", true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The progress fragment, bound in onCreate, handles the results of the screens it opened.
        this.categoryProgressFragment!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewLevelReached() {
        this.bottomButtons!!.visibility = View.INVISIBLE
    }

    override fun onNewLevelAnimationsFinished() {
        this.bottomButtons!!.visibility = View.VISIBLE
    }

    private fun dismissFacebookLoginPopup() {
        // Runs through the session callback after a successful login.
        if (this.facebookLoginPopup != null) {
            val popup = this.facebookLoginPopup
            popup!!.dismiss()
        }
    }

    /**
     * The first tap adds a details fragment built from the extras. Each tap then toggles the
     * container. If it is invisible, it slides down from one height above into place over 400 ms
     * and shows as the slide starts. Otherwise it slides up by its own height over 200 ms and
     * hides at the end.
     */
    fun onShowDetailsClicked(view: View?) {
        if (!areDetailsAdded) {
            areDetailsAdded = true
            val roundDetailsFragment = RoundDetailsFragment()

            val bundle = Bundle()
            bundle.putSerializable("resultActivityExtras", resultActivityExtras)

            roundDetailsFragment.arguments = bundle

            val supportFragmentManager = supportFragmentManager
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            BugsService.log("ResultActivity - adding round_details")
            fragmentTransaction.add(R.id.round_details_container, roundDetailsFragment, "round_details")
            // Allows the add even after state has been saved, at the cost of losing it if the
            // activity is restored.
            fragmentTransaction.commitAllowingStateLoss()
        }

        var translateAnimation2: TranslateAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f)
        translateAnimation2.duration = 400
        translateAnimation2.interpolator = DecelerateInterpolator()

        translateAnimation2!!.setAnimationListener(object : BasicAnimationListener() {

            override fun onAnimationStart(animation: Animation) {
                newRoundDetailsContainer!!.visibility = View.VISIBLE
            }

        })

        var translateAnimation1: TranslateAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f)

        translateAnimation1.duration = 200
        translateAnimation1.interpolator = DecelerateInterpolator()

        translateAnimation1.setAnimationListener(object : BasicAnimationListener() {

            override fun onAnimationEnd(animation: Animation) {
                newRoundDetailsContainer!!.visibility = View.INVISIBLE
            }

        })

        // Visibility decides the direction, so a tap during an animation picks from the state set
        // so far.
        if (this.newRoundDetailsContainer!!.visibility == View.INVISIBLE) {
            this.newRoundDetailsContainer!!.startAnimation(translateAnimation2)
        } else {
            this.newRoundDetailsContainer!!.startAnimation(translateAnimation1)
        }
    }

    /**
     * Each click adds a new login popup and replaces the stored reference, which
     * dismissFacebookLoginPopup uses.
     */
    inner class FacebookLoginClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val supportFragmentManager = supportFragmentManager
            val fragmentTransaction = supportFragmentManager.beginTransaction()

            facebookLoginPopup = FacebookLoginPopup()
            facebookLoginPopup!!.setSessionCallback(FacebookSessionCallback(this@ResultActivity))
            BugsService.log("ResultActivity - adding facebook_login_popup")
            fragmentTransaction.add(facebookLoginPopup!!, "facebook_login_popup")

            fragmentTransaction.commitAllowingStateLoss()
        }

    }

    /**
     * On success, it dismisses the popup on the handler's thread and starts an async sync of the
     * player info and friends. Cancel and error do nothing. The activity is held weakly so a
     * closed screen is not kept alive.
     */
    class FacebookSessionCallback(activity: ResultActivity) : FacebookCallback<Any>, KoinComponent {

        internal val handler = Handler()

        private val serverSynchronizationService: ServerSynchronizationService by inject()
        internal var activityRef: WeakReference<ResultActivity>? = null
        internal var oryginalIntent: Intent? = null
        internal var context: Context? = null

        init {
            this.activityRef = WeakReference(activity)
            this.oryginalIntent = activity.intent
            this.context = activity.applicationContext
        }

        override fun onSuccess(result: Any) {
            this.handler.post {
                // The activity may already be destroyed when the post runs; then nothing is
                // dismissed.
                if (activityRef!!.get() != null) {
                    val activity = activityRef!!.get()
                    activity?.dismissFacebookLoginPopup()
                }
            }

            serverSynchronizationService.syncPlayerInfoAndFriendsAsync(OnSuccessCallback(this))
        }

        override fun onCancel() {}

        override fun onError(exception: FacebookException) {}

    }

    companion object {

        /**
         * False until setFirstFakeAchievementUnlocked has stored the flag.
         */
        fun isFirstFakeAchievementUnlocked(context: Context): Boolean {
            val prefs = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
            return prefs.getBoolean("first_fake_achievement_unlocked", false)
        }
    }
}

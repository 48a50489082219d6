/*
 * Runs a two-player song quiz round on one screen. It reads a category from the intent extras,
 * builds a multiplayer round off the main thread, waits for the answer-button and progress-bar
 * fragments to become visible, and then plays songs one by one. Each song is given this activity
 * and the four fragments as listeners; an answer from either player or the end of playback
 * schedules the next song after a delay. When the round has no songs left, it posts a
 * round-finished event, shows who won and offers play-again and back-to-categories buttons. The
 * isFinished flag, set in finish, lets the fragment wait loop and the round loading stop early and
 * release the round once the screen is closing.
 */
package guess.song.music.pop.quiz.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.animations.ShowOnStartAnimationListener
import com.veldazo.mobile.tools.commonutils.ThreadUtils
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.sound.SoundUtils
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.achivement.AchievementManager
import guess.song.music.pop.quiz.activities.multiplayer.MultiplayerAnswerButtonsFragment
import guess.song.music.pop.quiz.activities.multiplayer.MultiplayerAnswerButtonsReversedFragment
import guess.song.music.pop.quiz.activities.multiplayer.PointsCloudFragment
import guess.song.music.pop.quiz.activities.multiplayer.PointsCloudReversedFragment
import guess.song.music.pop.quiz.activities.multiplayer.ReversedProgressBarFragment
import guess.song.music.pop.quiz.activities.round.AbstractButtonsFragment
import guess.song.music.pop.quiz.activities.round.ProgressBarFragment
import guess.song.music.pop.quiz.challange.ChallengeManagerFactory
import guess.song.music.pop.quiz.events.MediaPlayerCompleteEvent
import guess.song.music.pop.quiz.game.GameState
import guess.song.music.pop.quiz.game.event.RoundFinishedEvent
import guess.song.music.pop.quiz.game.event.RoundStartedEvent
import guess.song.music.pop.quiz.game.event.manager.GameEventManager
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.Round
import guess.song.music.pop.quiz.model.RoundFactory
import guess.song.music.pop.quiz.service.CategoryService
import guess.song.music.pop.quiz.service.SongPingService
import guess.song.music.pop.quiz.utils.ConfigUtils
import guess.song.music.pop.quiz.utils.Utils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class MultiPlayerActivity : AbstractRoundActivity() {
    /**
     * Resolved lazily through Koin on first use, which is the first answer of the round.
     */
    private val soundUtils: SoundUtils by inject()
    /**
     * Set in startRound from the "category" extra and read again at the end of the round to load
     * challenges for this category.
     */
    lateinit var category: Category
    private lateinit var gameEventManager: GameEventManager
    /**
     * Player 1 gets the reversed fragment variants and player 2 the normal ones; the progress bars
     * and points clouds below follow the same split.
     */
    private lateinit var player2AnswerButtons: MultiplayerAnswerButtonsFragment
    private lateinit var player1AnswerButtons: MultiplayerAnswerButtonsReversedFragment
    /**
     * Each answer adds exactly one point to one of these two counters, and showResultCloud
     * compares them to pick the winner.
     */
    private var player1Points: Int = 0
    private var player2Points: Int = 0
    /**
     * Set only in finish; the wait loop in startFirstSong and the coroutine in startRound poll it
     * to stop work for a closed screen.
     */
    private var isFinished: Boolean = false
    private lateinit var progressBarFragment1: ReversedProgressBarFragment
    private lateinit var progressBarFragment2: ProgressBarFragment
    private lateinit var player1PointsCloud: PointsCloudReversedFragment
    private lateinit var player2PointsCloud: PointsCloudFragment
    /**
     * Stays null until the round has loaded in startRound; createNewSong dereferences it with !!,
     * so songs must not be requested before then.
     */
    private var round: Round? = null

    /**
     * Polls on a plain thread every 10 ms until all four fragments report visible, then plays the
     * first song on the UI thread. If they are visible after about 150 ms, the loop runs about 15
     * times.
     */
    protected fun startFirstSong() {
        val start = System.currentTimeMillis()
        Thread {
            while (!(player1AnswerButtons.isVisible && player2AnswerButtons.isVisible
                            && progressBarFragment1.isVisible && progressBarFragment2.isVisible)
            ) {
                // Returns quietly if the screen closed while waiting.
                if (isFinished) {
                    return@Thread
                }
                ThreadUtils.sleep(10)
                Log.d("GTS", "waiting for fragments.")
                // Gives up 10 seconds after start was taken, freeing the song and round without
                // playing anything or showing an error.
                if (System.currentTimeMillis() - start > TimeUnit.SECONDS.toMillis(10)) {
                    releaseMemory()
                    return@Thread
                }
            }
            // createNewSong touches views and playback, so it is posted back to the UI thread.
            runOnUiThread {
                createNewSong()
            }

        }.start()

    }

    /**
     * Sleeps delayTime milliseconds on a background thread and then advances to the next song on
     * the UI thread. Answers pass 2000, which leaves time for the answer feedback; the end of
     * playback passes 200.
     */
    protected fun startNewSong(delayTime: Int) {
        Thread {
            Utils.sleep(delayTime.toLong())
            runOnUiThread {
                createNewSong()
            }
        }.start()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means onPlayerComplete only receives events
        // while the activity is started.
        EventBus.register(this)
    }

    override fun onStop() {
        EventBus.unregister(this)
        super.onStop()
    }

    /**
     * Otto calls this when a song's playback completes: answering is blocked and the next song
     * follows 200 ms later.
     */
    @Subscribe
    fun onPlayerComplete(mediaPlayerCompleteEvent: MediaPlayerCompleteEvent) {
        AbstractButtonsFragment.setReadyToAnswer(false)
        AbstractButtonsFragment.setReadyToAnswer(false)
        startNewSong(200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multiplayer_round)
        gameEventManager = GameEventManager.getInstance(this)
        // Both round events in this activity are built with the value 2.
        gameEventManager.notifyObserversAndSaveGameState(Utils.singleThreadExecutor, RoundStartedEvent(2))
        // These lookups must come after setContentView, which inflates the layout that holds these
        // fragments; a fragment of another type makes the cast throw.
        player1AnswerButtons = supportFragmentManager.findFragmentById(R.id.round_fragment_answer_buttons_player_1) as MultiplayerAnswerButtonsReversedFragment
        player2AnswerButtons = supportFragmentManager.findFragmentById(R.id.round_fragment_answer_buttons_player_2) as MultiplayerAnswerButtonsFragment
        progressBarFragment1 = supportFragmentManager.findFragmentById(R.id.progress_bar_player_1) as ReversedProgressBarFragment
        progressBarFragment2 = supportFragmentManager.findFragmentById(R.id.progress_bar_player_2) as ProgressBarFragment
        player1PointsCloud = supportFragmentManager.findFragmentById(R.id.points_cloud_fragment_player_1) as PointsCloudReversedFragment
        player2PointsCloud = supportFragmentManager.findFragmentById(R.id.points_cloud_fragment_player_2) as PointsCloudFragment
        // Runs last because the song start it leads to reads the fragment fields set above.
        startRound()
    }

    private fun startRound() {
        val extras = intent.extras
        if (extras == null) {
            startMainActivityWithError(NullPointerException("No Extras, put category to intent before starting this activity"))
            return
        }
        // A missing or non-Category extra makes this cast throw here, outside the try blocks
        // below.
        category = extras["category"] as Category
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The round is built on a background dispatcher and awaited on Main, so everything
                // after this line runs on the main thread.
                round = GlobalScope.async { RoundFactory.createMultiplayerRound(category, applicationContext) }.await()
                // If the screen closed during loading, the new round is freed at once and no song
                // starts.
                if (isFinished) {
                    round?.releaseMemory()
                    return@launch
                }
                if (round == null) {
                    startMainActivityWithError(RuntimeException("Round is null"))
                    return@launch
                }
                // A 500 ms pause before the fragment wait loop begins.
                delay(500)
            } catch (e: Exception) {
                startMainActivityWithError(RuntimeException(e))
                return@launch
            }
            // Kept as a separate try so a failure while starting the wait thread also returns to
            // the main screen with the error.
            try {
                startFirstSong()
            } catch (e: Exception) {
                startMainActivityWithError(RuntimeException(e))
            }
        }
    }

    /**
     * Synchronized on the activity so overlapping calls cannot interleave. Each call advances the
     * round by one song, so every scheduled startNewSong moves one song forward.
     */
    @Synchronized
    override fun createNewSong() {
        if (round!!.hasNext()) {
            try {
                song = round!!.nextSong
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
                startMainActivityWithError(e)
                return
            }
        } else {
            song = null
        }
        // A null song means the round has run out, so the results are shown instead of playing.
        if (song == null) {
            startResultActivityIntent()
        } else {
            playSong()
        }
    }

    /**
     * Runs on Main because it updates views after saving the finished round and unlocking
     * achievements.
     */
    private fun startResultActivityIntent(): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            val roundFinishedEvent = RoundFinishedEvent(2)
            roundFinishedEvent.categoryName = round!!.category.name
            // The handler copies totalPoints over the stored total, so the round keeps it.
            roundFinishedEvent.totalPoints = GameState.getInstance(applicationContext).pointsTotal.toInt()
            gameEventManager.notifyObserversAndSaveGameState(Utils.singleThreadExecutor, roundFinishedEvent)
            val coordinatorLayout = findViewById<View>(R.id.coordinator_layout)
            val applicationContext = this@MultiPlayerActivity.applicationContext
            // Achievements are only attempted for a player signed in to Google Play.
            if (GPlusSupportUtils.hasSignedInToGPlus(applicationContext)) {
                AchievementManager.getInstance(applicationContext).tryUnlockAchievements(coordinatorLayout, Utils.singleThreadExecutor)
            }
            showResultCloud()
            showAfterRoundButtons()

            // Challenges for this category and its level are loaded first and then updated with
            // the same round-finished event that was saved above.
            val categoryLevel = CategoryService.getCategoryLevel(applicationContext, category.id)
            val challengeManager = ChallengeManagerFactory.getInstance(applicationContext)
            challengeManager.loadChallenges(category.id, categoryLevel, category.isSpecial)
            challengeManager.updateState(roundFinishedEvent)
        }
    }

    private fun showAfterRoundButtons() {
        val playAgainButton = findViewById<View>(R.id.play_again_button_multiplayer)
        val gotoCategoriesButton = findViewById<View>(R.id.goto_categories_multiplayer)
        // Each button gets its own animation resource and a listener built for that button's view.
        val playAgainButtonAnim = AnimationUtils.loadAnimation(this, R.anim.mutliplayer_after_round_left_button)
        val categoriesButtonAnim = AnimationUtils.loadAnimation(this, R.anim.mutliplayer_after_round_right_button)
        playAgainButtonAnim.setAnimationListener(ShowOnStartAnimationListener(playAgainButton))
        categoriesButtonAnim.setAnimationListener(ShowOnStartAnimationListener(gotoCategoriesButton))
        playAgainButton.startAnimation(playAgainButtonAnim)
        gotoCategoriesButton.startAnimation(categoriesButtonAnim)
    }

    /**
     * Hides both answer-button views (skipped if a fragment has no view) and slides in the result
     * text and cloud for each player.
     */
    private fun showResultCloud() {
        val player1AnswerButtons: View? = this.player1AnswerButtons.view
        val player2AnswerButtons: View? = this.player2AnswerButtons.view
        player1AnswerButtons?.visibility = View.INVISIBLE
        player2AnswerButtons?.visibility = View.INVISIBLE
        val player1CloudResult = findViewById<View>(R.id.player_1_result_cloud)
        val player2CloudResult = findViewById<View>(R.id.player_2_result_cloud)
        val player1TextResult = findViewById<TextView>(R.id.player_1_text_result)
        val player2TextResult = findViewById<TextView>(R.id.player_2_text_result)

        val player1TextAnim = AnimationUtils.loadAnimation(this, R.anim.player1_result_slide_in)
        // The same resource is loaded again so that each view gets its own Animation instance.
        val player1CloudAnim = AnimationUtils.loadAnimation(this, R.anim.player1_result_slide_in)
        val player2TextAnim = AnimationUtils.loadAnimation(this, R.anim.player2_result_slide_in)
        val player2CloudAnim = AnimationUtils.loadAnimation(this, R.anim.player2_result_slide_in)
        val scaleAnim = AnimationUtils.loadAnimation(this, R.anim.x3)
        // With equal points both players see "draw". Otherwise only the winner's text gets the
        // extra scale animation after its slide-in ends; for example, with 5 to 3, player 1 shows
        // "win" and then scales, while player 2 shows "loose".
        if (player1Points == player2Points) {
            player1TextResult.text = getString(R.string.draw)
            player2TextResult.text = getString(R.string.draw)
            player1TextAnim.setAnimationListener(ShowOnStartAnimationListener(player1TextResult))
            player2TextAnim.setAnimationListener(ShowOnStartAnimationListener(player2TextResult))
        } else if (player1Points > player2Points) {
            player1TextResult.text = getString(R.string.win)
            player2TextResult.text = getString(R.string.loose)
            player1TextAnim.setAnimationListener(object : ShowOnStartAnimationListener(player1TextResult) {
                override fun onAnimationEnd(animation: Animation) {
                    super.onAnimationEnd(animation)
                    player1TextResult.startAnimation(scaleAnim)
                }
            })
            player2TextAnim.setAnimationListener(ShowOnStartAnimationListener(player2TextResult))
        } else {
            player2TextResult.text = getString(R.string.win)
            player1TextResult.text = getString(R.string.loose)
            player1TextAnim.setAnimationListener(ShowOnStartAnimationListener(player1TextResult))
            player2TextAnim.setAnimationListener(object : ShowOnStartAnimationListener(player2TextResult) {
                override fun onAnimationEnd(animation: Animation) {
                    super.onAnimationEnd(animation)
                    player2TextResult.startAnimation(scaleAnim)
                }
            })
        }
        player1CloudAnim.setAnimationListener(ShowOnStartAnimationListener(player1CloudResult))
        player2CloudAnim.setAnimationListener(ShowOnStartAnimationListener(player2CloudResult))
        player1TextResult.startAnimation(player1TextAnim)
        player2TextResult.startAnimation(player2TextAnim)
        player1CloudResult.startAnimation(player1CloudAnim)
        player2CloudResult.startAnimation(player2CloudAnim)
    }

    /**
     * answeringPlayer 1 means player 1 and any other value means player 2. For example, a correct
     * answer from player 2 raises player2Points from 0 to 1 and lights the answer on player 1's
     * buttons. The next song is scheduled before the score is updated.
     */
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onCorrectAnswer(answeringPlayer: Int, answerTime: Float) {
        soundUtils.playSound(R.raw.correct)
        startNewSong(2000)
        if (answeringPlayer == 1) {
            player1Points++
            player2AnswerButtons.lightCorrectAnswer()
        } else {
            player2Points++
            player1AnswerButtons.lightCorrectAnswer()
        }
        updatePoints()
        // Reports the song id, the answer time, the "FT" tag and the last saved country code.
        SongPingService.getInstance().pingSong(currentlyPlayingSongId, answerTime, "FT", ConfigUtils.getLastSavedCountyCode(this))

    }

    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun onWrongAnswer(answeringPlayer: Int, answerTime: Float) {
        soundUtils.playSound(R.raw.pop_low)
        startNewSong(2000)

        if (answeringPlayer == 1) {
            player2Points++
            player2AnswerButtons.lightCorrectAnswer()
        } else {
            player1Points++
            player1AnswerButtons.lightCorrectAnswer()
        }
        updatePoints()
        SongPingService.getInstance().pingSong(currentlyPlayingSongId, answerTime, "FT", ConfigUtils.getLastSavedCountyCode(this))
    }

    /**
     * Each cloud receives its own player's score first and the opponent's second.
     */
    private fun updatePoints() {
        player1PointsCloud.updatePoints(player1Points, player2Points)
        player2PointsCloud.updatePoints(player2Points, player1Points)
    }

    /**
     * Records the song id for the answer pings, attaches this activity and the four fragments as
     * listeners, and then starts playback with this activity as context.
     */
    override fun playSong() {
        currentlyPlayingSongId = song!!.id
        song!!.addSongListener(this)
        song!!.addSongListener(player1AnswerButtons)
        song!!.addSongListener(player2AnswerButtons)
        song!!.addSongListener(progressBarFragment1)
        song!!.addSongListener(progressBarFragment2)
        song!!.play(this)

    }

    /**
     * Called from the layout's button. finish runs first, which sets isFinished and releases the
     * song and round before the categories screen opens.
     */
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun toCategories(view: View) {
        finish()
        val intent = Intent(this, CategoriesActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP returns to an existing categories screen and drops the
        // activities above it. game_mode keeps that screen in multiplayer mode.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("game_mode", GameMode.MULTIPLAYER.name)
        startActivity(intent)
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    /**
     * Takes the same route back to the categories screen as toCategories, after the default back
     * handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        val intent = Intent(this, CategoriesActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("game_mode", GameMode.MULTIPLAYER.name)
        startActivity(intent)
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    /**
     * Both calls are null-safe, and this can run more than once for one round: from the wait
     * timeout, from playAgain and from finish.
     */
    private fun releaseMemory() {
        song?.release()
        round?.releaseMemory()
    }

    /**
     * Restarts this activity with the same intent, so the same category extra builds a fresh
     * round.
     */
    @Suppress("UNUSED", "UNUSED_PARAMETER")
    fun playAgain(view: View) {
        releaseMemory()
        val intent = intent
        finish()
        startActivity(intent)
    }

    /**
     * Every exit path comes through here, so the flag is set and the song and round are freed
     * whichever way the screen closes.
     */
    override fun finish() {
        super.finish()
        isFinished = true
        releaseMemory()
    }
}

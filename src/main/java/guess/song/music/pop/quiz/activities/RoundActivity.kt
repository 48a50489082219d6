/*
 * Runs one quiz round: it loads a Round in the background, slides in the score, question and
 * multiplier views, then plays songs one after another until the round runs out and the result
 * screen opens. Answer callbacks from the song and fragments land in onCorrectAnswer or
 * onWrongAnswer, which score the answer, record it in the round's history, update stats and
 * schedule the next song through startNewSong. The shared state is round, song and isFinished.
 * isFinished is set by finish() and checked by the polling thread and the round loader, so neither
 * acts on a finished activity. createNewSong must only run after the round has loaded, which
 * startRound ensures by starting the first song from the end of its intro animation.
 */
package guess.song.music.pop.quiz.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.veldazo.mobile.stats.service.SongStatsService
import com.veldazo.mobile.tools.animations.BasicAnimationListener
import com.veldazo.mobile.tools.commonutils.ThreadUtils
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.sound.SoundUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.activities.round.AnswerButtonsFragment
import guess.song.music.pop.quiz.activities.round.ProgressBarFragment
import guess.song.music.pop.quiz.activities.round.RoundCoinsFragment
import guess.song.music.pop.quiz.activities.round.RoundProgressBarFragment
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.SongPlayCount
import guess.song.music.pop.quiz.game.event.RoundStartedEvent
import guess.song.music.pop.quiz.game.event.manager.GameEventManager
import guess.song.music.pop.quiz.model.Answer
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.Combo
import guess.song.music.pop.quiz.model.HistoryAnswer
import guess.song.music.pop.quiz.model.ResultActivityExtras
import guess.song.music.pop.quiz.model.Round
import guess.song.music.pop.quiz.model.RoundFactory
import guess.song.music.pop.quiz.model.Song
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.SongPingService
import guess.song.music.pop.quiz.utils.ConfigUtils
import guess.song.music.pop.quiz.utils.Utils

import io.realm.Realm

import java.text.DecimalFormat

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject

import cyrotro.song.music.pop.quiz.R

class RoundActivity : AbstractRoundActivity() {

    private val soundUtils by inject<SoundUtils>()
    private val coinsService by inject<CoinsService>()
    private val songStatsService by inject<SongStatsService>()
    /**
     * Looked up on first access, so it must not be touched before setContentView has inflated the
     * round layout in onCreate.
     */
    val answerButtonsFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.answerButtonsFragment) as AnswerButtonsFragment
    }
    val progressBarFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.progressBarFragment) as ProgressBarFragment
    }
    private val coinsFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.coinsFragment) as RoundCoinsFragment
    }
    private val roundProgressBarFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.roundProgressFragment) as RoundProgressBarFragment
    }

    internal var pointsTextView: TextView? = null
    private var multiplierImageView: TextView? = null
    private var wowImageView: ImageView? = null
    internal var categoryNameTextView: TextView? = null
    private var artistQuestionTextView: TextView? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var categoryName: String? = null
    internal var category: Category? = null
    internal var round: Round? = null
    internal var isFinished = false

    /**
     * How many upcoming correct answers show their time with the seconds animation; set to 2 only
     * on the first round ever played, otherwise left at 0.
     */
    private var animateSecondsCount: Int = 0
    /**
     * The pending round load, kept so finishing or pressing back can cancel it.
     */
    private var deferredRound: Deferred<Round>? = null


    /**
     * Polls every 10 ms after the initial wait until both the answer buttons and the progress bar
     * fragments are visible, then plays the first song on the UI thread. The loop also ends
     * without playing if the activity has finished meanwhile.
     */
    internal fun startFirstSong(timeToWait: Int) {
        Thread(Runnable {
            ThreadUtils.sleep(timeToWait)
            while (true) {
                if (answerButtonsFragment.isVisible && progressBarFragment.isVisible) {
                    //start playing song
                    runOnUiThread { createNewSong() }
                    break
                }
                ThreadUtils.sleep(10L)

                if (isFinished) {
                    break
                }

                Log.d("GTS", "waiting for fragments.")
            }
        }).start()
    }

    /**
     * Waits off the main thread for the given delay, then picks and plays the next song (or opens
     * the results) on the UI thread.
     */
    internal fun startNewSong(timeToWait: Int) {
        Thread(Runnable {
            Utils.sleep(timeToWait.toLong())
            runOnUiThread { createNewSong() }
        }).start()
    }

    /**
     * Called when the player picks the right answer; timeInMilis is how long they took.
     */
    fun onCorrectAnswer(timeInMilis: Float, correctAnswer: Answer) {
        // Seconds with one decimal, e.g. 2345 ms gives "2.3".
        val timeAsStr = DecimalFormat("0.0").format(timeInMilis / 1000)
        // Base points fall linearly with answer time: 0 ms gives 160, 2000 ms gives 0.8*150+10 =
        // 130, and 10000 ms gives 10.
        val points = ((10000f - timeInMilis) / 10000f * 150 + 10).toInt()
        round!!.increaseCorrectAnswers()
        round!!.increaseCorrectQuestionsInRow()

        soundUtils.playSound(R.raw.correct, 130)
        if (animateSecondsCount > 0) {
            val seconds = AnimationUtils.loadAnimation(this, R.anim.first_time_seconds)
            seconds.setAnimationListener(object : BasicAnimationListener() {

                override fun onAnimationStart(animation: Animation) {
                    artistQuestionTextView!!.text = timeAsStr + "s"
                }
            })
            artistQuestionTextView!!.startAnimation(seconds)
            animateSecondsCount--
        } else {
            artistQuestionTextView!!.text = timeAsStr + "s"
        }

        val correctQuestionsInRow = round!!.correctQuestionsInRow
        val maxCombo = round!!.maxCombo
        // The combo is chosen from the current streak, capped by the round's maxCombo and the
        // level's minimum combo; its multiplier scales the points and its coins field gives bonus
        // coins.
        val combo = Combo.getComboByCorrectAnswers(correctQuestionsInRow, maxCombo,
                round!!.gameLevelConfig.minCombo)
        multiplierImageView!!.text = "x" + combo.multiplier
        val multiplierApplayedPoints: Int = points * combo.multiplier

        val historyAnswer = createHistoryAnswer(timeAsStr, multiplierApplayedPoints, timeInMilis, correctAnswer, true)
        round!!.addHistoryAnswer(historyAnswer)

        setMultiplayerAnimation(combo)

        val bonusCoins = combo.coins
        if (combo.coins > 0) {
            // The gain animation is given the balance read before the bonus is added, and the add
            // itself runs on a separate thread.
            coinsFragment.animateUserGainedCoins(bonusCoins, coinsService.getCoins())
            Thread(Runnable { coinsService.addCoins(bonusCoins) }).start()
            round!!.addCoins(bonusCoins)
        }

        // Passes true as the combo flag only when the multiplier is above 1, which shortens the
        // pause before the next song by 500 ms.
        addPointsAndGoToNextQuestion(round!!, multiplierApplayedPoints, combo.multiplier > 1)

        showWow(combo)

        roundProgressBarFragment.lightCorrect()

        // The finished song's resources are released before its play count is saved and the play
        // is pinged.
        song.release()
        increasePlaySongCountAsync(song)
        pingSongPlay(timeInMilis, currentlyPlayingSongId)

        // Stats failures are only printed so they cannot interrupt the round.
        try {
            songStatsService.correctAnswer(category!!.id, song.id)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.round)
        volumeControlStream = AudioManager.STREAM_MUSIC
        firebaseAnalytics = Firebase.analytics
        // The ad view is only set up when the screen size class is not small.
        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK != Configuration.SCREENLAYOUT_SIZE_SMALL) {
            setAdview()
        }

        // Set while the round screen is up and cleared in onPause.
        Config.isPlaying = true

        // The first-ever flag is read and cleared on a background thread; once cleared, later
        // rounds leave animateSecondsCount at 0.
        Thread(Runnable {
            val prefs = getSharedPreferences("GTS", Context.MODE_PRIVATE)
            val isFirstCorrectSongEver = prefs.getBoolean("firstCorrectSongEver", true)
            if (isFirstCorrectSongEver) {
                prefs.edit().putBoolean("firstCorrectSongEver", false).apply()
                animateSecondsCount = 2
            }
        }).start()

        val extras = this.intent.extras
        // Without extras there is no category to play, so the activity reports an error and stops
        // setting up.
        if (extras == null) {
            startMainActivityWithError(NullPointerException("No Extras, put category to intent before starting this activity"))
            return
        }
        pointsTextView = findViewById<View>(R.id.textViewPoints) as TextView
        wowImageView = findViewById<View>(R.id.wowImageView) as ImageView
        multiplierImageView = findViewById<View>(R.id.multiplierImageView) as TextView
        categoryNameTextView = findViewById<View>(R.id.categoryNameTextView) as TextView
        artistQuestionTextView = findViewById<View>(R.id.artistQuestionTextView) as TextView
        setLayerTypeForKitKat()

        val gameEventManager = GameEventManager.getInstance(this)
        // Announces the start of the round to game event observers, with state saving done on the
        // shared single-thread executor.
        gameEventManager.notifyObserversAndSaveGameState(Utils.singleThreadExecutor, RoundStartedEvent(1))

        startRound()
    }

    @SuppressLint("NewApi")
    private fun setLayerTypeForKitKat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            multiplierImageView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Reads the category from the intent, hides the header views, loads the round in the
     * background and, once loaded, plays the intro animations that lead into the first song.
     */
    private fun startRound() {
        category = intent.extras?.get("category") as Category
        categoryName = category!!.name
        BugsService.log("Staring new round. Category: $categoryName")

        val pointsTextView = findViewById<View>(R.id.textViewPoints) as View
        val artistQuestionTextView = findViewById<View>(R.id.artistQuestionTextView) as View
        val multiplierClouds = findViewById<View>(R.id.multiplierClouds) as View
        val multiplierImageView = findViewById<View>(R.id.multiplierImageView) as View

        // The four header views stay hidden until the left-to-right slide starts, so they do not
        // appear before their animations.
        pointsTextView.visibility = View.GONE
        artistQuestionTextView.visibility = View.GONE
        multiplierClouds.visibility = View.GONE
        multiplierImageView.visibility = View.GONE


        // The round is built on a background dispatcher; the Main coroutine below awaits it.
        deferredRound = GlobalScope.async {
            RoundFactory.createSingleRound(category!!, this@RoundActivity.applicationContext)
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                round = deferredRound!!.await()

                // If the activity finished while loading, the loaded round's memory is released
                // and nothing is shown.
                if (isFinished) {
                    round?.releaseMemory()
                    return@launch
                }

                val emptyCombo = Combo.getEmptyCombo(round!!.gameLevelConfig.minCombo)
                this@RoundActivity.multiplierImageView!!.text = "x" + emptyCombo.multiplier
                setMultiplayerAnimation(emptyCombo)

                val removeTime = round!!.wrongAnswerRemoveTime
                answerButtonsFragment.setWrongAnswerRemoveTime(removeTime)
                roundProgressBarFragment.setNoOfSongInRound(round!!.songsInRound)

                if (round == null) {
                    startMainActivityWithError(RuntimeException("Round is null"))
                    return@launch
                }

                val lefToRightSlide = AnimationUtils.loadAnimation(this@RoundActivity,
                        R.anim.from_left_cloud_slide_in)
                val rightToLeftSlide = AnimationUtils.loadAnimation(this@RoundActivity,
                        R.anim.from_right_cloud_slide_in)
                val fromRightSlide_2 = AnimationUtils.loadAnimation(this@RoundActivity,
                        R.anim.from_right_cloud_slide_in)
                val fromRightSlide_3 = AnimationUtils.loadAnimation(this@RoundActivity,
                        R.anim.from_right_cloud_slide_in)
                val categoryNameSlide = AnimationUtils.loadAnimation(this@RoundActivity,
                        R.anim.category_name_slide_in)

                lefToRightSlide.setAnimationListener(object : BasicAnimationListener() {

                    override fun onAnimationStart(animation: Animation) {
                        pointsTextView.visibility = View.VISIBLE
                        artistQuestionTextView.visibility = View.VISIBLE
                        multiplierClouds.visibility = View.VISIBLE
                        multiplierImageView.visibility = View.VISIBLE
                    }
                })

                categoryNameSlide.setAnimationListener(object : BasicAnimationListener() {

                    override fun onAnimationStart(animation: Animation) {
                        categoryNameTextView!!.text = round!!.category.name
                        categoryNameTextView!!.visibility = View.VISIBLE
                    }
                })
                // The first song starts when the multiplier slide ends, after a further 100 ms
                // plus the wait for the fragments to become visible.
                fromRightSlide_3.setAnimationListener(object : BasicAnimationListener() {

                    override fun onAnimationEnd(animation: Animation) {
                        startFirstSong(100)
                    }
                })

                categoryNameTextView!!.startAnimation(categoryNameSlide)
                pointsTextView.startAnimation(lefToRightSlide)
                artistQuestionTextView.startAnimation(rightToLeftSlide)
                multiplierClouds.startAnimation(fromRightSlide_2)
                multiplierImageView.startAnimation(fromRightSlide_3)

                // Logs which category was played, with "null_name" when the category has no name.
                val playedCategory = category
                if (playedCategory != null) {
                    firebaseAnalytics.logEvent("category_play") {
                        param("category_name", playedCategory.name ?: "null_name")
                        param("category_id", playedCategory.id.toLong())
                    }
                }

            } catch (e: Exception) {
                Log.i("GTS", "no songs for round")
                Log.e("GTS", e.message, e)
                // A cancelled load, from finishing or pressing back, ends quietly instead of
                // opening the error screen.
                if (e is CancellationException) return@launch
                startMainActivityWithError(Exception(e))
            }
        }
    }

    /**
     * Moves to the next song, or to the result screen when the round has no more. Listeners are
     * cleared from the previous song first so it stops sending events. A failure while fetching
     * the next song sends the user back with an error.
     */
    @Synchronized
    override fun createNewSong() {
        if (round!!.hasNext()) {
            try {
                val oldSong = song
                if (oldSong != null) {
                    oldSong.clearListeners()
                }
                song = round!!.nextSong
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
                startMainActivityWithError(e)
                return
            }

        } else {
            song = null
        }

        if (song == null) {
            startResultActivityIntent()
        } else {
            playSong()
        }
    }

    /**
     * Copies the round's totals and answer history into the result extras, closes this screen and
     * opens ResultActivity with a left slide. Cancelling deferredRound here is harmless, since the
     * round has already loaded by the time the last song ends.
     */
    private fun startResultActivityIntent() {
        deferredRound?.cancel()
        val historyAnswers = round!!.historyAnswers

        val resultActivityExtras = ResultActivityExtras()
        resultActivityExtras.category = round!!.category
        resultActivityExtras.historyAnswers = historyAnswers
        resultActivityExtras.points = round!!.points
        resultActivityExtras.combos = round!!.maxCorrectAnswersInRow
        resultActivityExtras.categoryId = round!!.category.id
        resultActivityExtras.coints = round!!.coins
        resultActivityExtras.songGuessed = round!!.correctAnswers

        this@RoundActivity.finish()
        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("resultActivityExtras", resultActivityExtras)
        intent.putExtra("categoryName", round!!.category.name)
        // CLEAR_TOP with SINGLE_TOP reuses an existing ResultActivity in the task instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        this.overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
    }

    /**
     * Back leaves the round for the category list in single mode, cancelling any round still
     * loading.
     */
    override fun onBackPressed() {
        this@RoundActivity.finish()
        deferredRound?.cancel()
        val categoriesIntent = Intent(this, CategoriesActivity::class.java)
        categoriesIntent.putExtra("singleMode", true)
        categoriesIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(categoriesIntent)
        this.overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    private fun releaseMemory() {
        song?.release()
        round?.releaseMemory()
    }

    /**
     * Labels the question type, then registers this activity and the three fragments as listeners
     * before the song starts playing, so each receives its playback events.
     */
    override fun playSong() {
        setArtistOrTitleLabel()
        currentlyPlayingSongId = song.id
        song.addSongListener(this)
        song.addSongListener(answerButtonsFragment)
        song.addSongListener(progressBarFragment)
        song.addSongListener(roundProgressBarFragment)
        song.play(this)
        coinsFragment.slideOutLayout()
    }

    private fun setArtistOrTitleLabel() {
        // Category id 53 always gets the brand label; other categories use the song's movie,
        // artist or title question type, in that order.
        if (category!!.id == 53) {
            artistQuestionTextView!!.text = getString(R.string.question_type_brand)
        } else if (song.isMovieQuestion) {
            artistQuestionTextView!!.text = getString(R.string.question_type_movie)
        } else if (song.isArtistQuestion) {
            artistQuestionTextView!!.text = getString(R.string.question_type_artist)
        } else {
            artistQuestionTextView!!.text = getString(R.string.question_type_title)
        }
    }

    /**
     * Only multipliers above 1 animate: a zoom first, then the combo's own animation once the zoom
     * ends.
     */
    private fun setMultiplayerAnimation(combo: Combo) {
        if (combo.multiplier > 1) {
            val scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.bonus_zoom)
            multiplierImageView!!.startAnimation(scaleAnimation)
            scaleAnimation.setAnimationListener(object : BasicAnimationListener() {

                override fun onAnimationEnd(animation: Animation) {
                    multiplierImageView!!.startAnimation(combo.getAnimation(this@RoundActivity))
                }
            })
        }
    }

    private fun showWow(combo: Combo) {

        val wowDrawableResourceId = combo.wowImageResourceId

        // A resource id of -1 means the combo has no wow image, so nothing is shown.
        if (wowDrawableResourceId != -1) {
            wowImageView!!.setImageResource(wowDrawableResourceId)

            val wowAnim = AnimationUtils.loadAnimation(this, R.anim.wow)
            wowAnim.setAnimationListener(object : BasicAnimationListener() {

                override fun onAnimationStart(animation: Animation) {
                    wowImageView!!.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    wowImageView!!.visibility = View.GONE
                }
            })

            wowImageView!!.startAnimation(wowAnim)
        }
    }

    /**
     * Called on a wrong answer: the streak resets, the answer is recorded with 0 points, and the
     * next song starts after the fixed delay.
     */
    fun onWrongAnswer(timeInMilis: Float, correctAnswer: Answer) {
        soundUtils.playSound(R.raw.pop_low, 100)
        val timeAsStr = DecimalFormat("0.0").format(timeInMilis / 1000)
        round!!.resetCorrectQuestionsInRow()
        round!!.increaseWrongAnswers()

        val emptyCombo = Combo.getEmptyCombo(round!!.gameLevelConfig.minCombo)
        multiplierImageView!!.text = "x" + emptyCombo.multiplier

        val historyAnswer = createHistoryAnswer(timeAsStr, 0, timeInMilis, correctAnswer, false)
        round!!.addHistoryAnswer(historyAnswer)

        // When the reset combo shows x1, any running multiplier animation is stopped.
        if (emptyCombo.multiplier == 1) {
            multiplierImageView!!.clearAnimation()
        }

        startNewSong(TO_NEXT_ROUND_DELAY)

        roundProgressBarFragment.lightWrong()
        pingSongPlay(timeInMilis, currentlyPlayingSongId)
        song.release()
        increasePlaySongCountAsync(song)
        try {
            songStatsService.wrongAnswer(category!!.id, song.id)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Builds the history entry the result screen shows, copying artist, title and id from the
     * correct answer.
     */
    private fun createHistoryAnswer(timeAsStr: String, points: Int, timeInMilis: Float, correctAnswer: Answer, isAnswerCorrect: Boolean): HistoryAnswer {
        val historyAnswer = HistoryAnswer()
        historyAnswer.artist = correctAnswer.artist
        historyAnswer.title = correctAnswer.title
        historyAnswer.isAnswerCorrect = isAnswerCorrect
        historyAnswer.timeStr = timeAsStr
        historyAnswer.points = points
        historyAnswer.time = timeInMilis
        historyAnswer.amazonId = correctAnswer.amazonId
        return historyAnswer
    }

    /**
     * Counts the shown score up in steps, then adds the points to the round and starts the next
     * song. Counting up takes 20 ms per point, which is taken out of the 2600 ms pause. Example:
     * 50 points count for 1000 ms, so without a combo the next song waits 2600 + 500 - 1000 = 2100
     * ms. At 130 points or more, counting takes at least the whole 2600 ms, so the wait is 0.
     */
    private fun addPointsAndGoToNextQuestion(round: Round, points: Int, correctInRow: Boolean) {
        val pointsDisplayTimeInMilis = points * 20 // 20 ms per point
        var timeToNextRoundMili = TO_NEXT_ROUND_DELAY
        if (timeToNextRoundMili - pointsDisplayTimeInMilis > 0) {
            if (!correctInRow) {
                // additional 500 ms when there is no combo multiplier
                timeToNextRoundMili = timeToNextRoundMili + 500
            }
            timeToNextRoundMili = timeToNextRoundMili - pointsDisplayTimeInMilis
        } else {
            timeToNextRoundMili = 0
        }
        val finalTimeToNextRoundMili = timeToNextRoundMili
        // Step size grows with the total, e.g. 50 points count in steps of 1 (50 updates) and 260
        // in steps of 3 (87 updates).
        val incrementBy = points / 100 + 1

        doAsync {
            System.currentTimeMillis()
            // Gives the correct-answer feedback 400 ms before the counting starts.
            Utils.sleep(400)
            for (i in 0 until points step incrementBy) {

                // Shows values above the round's previous total; the points are only added to the
                // round after the loop, so round.points stays fixed during the count.
                val pointsToDisplay = round.points + i + 1
                this@RoundActivity.runOnUiThread { this@RoundActivity.pointsTextView!!.text = pointsToDisplay.toString() }
                Utils.sleep(20)
            }

            this@RoundActivity.round!!.addPoints(points)
            uiThread {
                this@RoundActivity.pointsTextView!!.text = this@RoundActivity.round!!.points.toString()
            }
            startNewSong(finalTimeToNextRoundMili)
        }
    }

    /**
     * Reports the song id and answer time together with the last saved country code.
     */
    private fun pingSongPlay(timeInMilis: Float, id: Int) {
        SongPingService.getInstance().pingSong(id, timeInMilis, "FT", ConfigUtils.getLastSavedCountyCode(this))
    }

    override fun onPause() {
        super.onPause()
        Config.isPlaying = false
    }

    /**
     * Saves the song's play count and answer record on the IO dispatcher with its own Realm
     * instance, which is always closed in the finally block. copyToRealmOrUpdate inserts the
     * record or replaces the stored one with the same primary key. A missing category is stored as
     * -1.
     */
    private fun increasePlaySongCountAsync(song: Song) {
        GlobalScope.launch(Dispatchers.IO) {
            val realm = Realm.getInstance(RealmDatabase.config)

            try {
                realm.executeTransaction { _ ->
                    try {
                        val songPlayCount = SongPlayCount(song.id, category?.id ?: -1, song.playCount, song.answersCorrectness)
                        realm.copyToRealmOrUpdate(songPlayCount)
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                realm.close()
            }
        }
    }

    /**
     * Setting isFinished stops the first-song polling and makes a late round load release itself,
     * and song listeners are cleared so no further answer events arrive.
     */
    override fun finish() {
        super.finish()
        isFinished = true
        releaseMemory()
        song?.clearListeners()
    }

    companion object {

        /**
         * Base pause in ms between an answer and the next song.
         */
        private const val TO_NEXT_ROUND_DELAY = 2600
    }
}

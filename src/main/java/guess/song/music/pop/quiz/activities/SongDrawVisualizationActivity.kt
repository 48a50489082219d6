/*
 * Runs a visual simulation of song drawing on a full-screen custom view. The view loads songs and
 * clears their counters, then on a timer builds a SongDrawServiceImpl over a growing id-ordered
 * prefix of those songs. Each round it draws ten songs and simulates answers that grow likelier to
 * be correct the more often a song was drawn. Per-song draw counts are drawn as coloured
 * horizontal bars, and the service's three cumulative stats are drawn as a strip chart near the
 * bottom. The activity ends the timer in onPause.
 */
package guess.song.music.pop.quiz.activities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import guess.song.music.pop.quiz.media.PlayerTaskFactory
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.RoundType
import guess.song.music.pop.quiz.model.Song
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.songdraw.SongDrawServiceImpl
import kotlinx.coroutines.runBlocking
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.Random
import java.util.concurrent.TimeUnit

@Suppress("SameParameterValue")
class SongDrawVisualizationActivity: AbstractActivityGTS() {
    lateinit var visualization: VisualizationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val display: Display = windowManager.defaultDisplay
        @Suppress("DEPRECATION") val size = Point()
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // These start as the getMetrics size, and on API 17+ getRealSize overwrites them; if it
        // throws, the metrics values are kept.
        var width: Int = metrics.widthPixels
        var height: Int = metrics.heightPixels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new pleasant way to get real metrics

            try {
                display.getRealSize(size)
                width = size.x
                height = size.y

            } catch (ignored: Exception) {
            }

        }

        // The view takes the pixel size once, at construction, and derives its row heights and bar
        // scale from it.
        visualization = VisualizationView(this, width, height)
        setContentView(visualization)
    }

    override fun onPause() {
        super.onPause()
        // This ends the interval subscription so no more rounds run or redraws happen; nothing in
        // this class subscribes again.
        visualization.stopIt()
    }

    class VisualizationView(context: Context, val widthPx: Int, val heightPx: Int) : View(context) {
        val colors = arrayOf(Color.BLUE, Color.BLACK, Color.GREEN, Color.CYAN, Color.GRAY, Color.YELLOW)
        val statColors = arrayOf(Color.RED, Color.parseColor("#ef2852"), Color.parseColor("#e8740e"))
        private var paints: List<Paint> = emptyList()
        private var statPaints: List<Paint> = emptyList()
        private var allSongs: MutableList<Song> = mutableListOf<Song>()
        /**
         * rowHeight splits the full height evenly across all songs, and playWidth is 1% of the
         * width per draw, so a song drawn 100 times spans the screen.
         */
        var rowHeight: Float? = null
        var playWidth: Float? = null
        var iter: Int = 0
        private val r: Random = Random()
        /**
         * These are running totals of the three service.stats counters, with one snapshot appended
         * per round for the chart.
         */
        val drawStats = mutableListOf<Int>(0, 0, 0)
        val drawStatsCumulated = mutableListOf<IntArray>()
        val whiteTransparent = Paint().apply {
            color = Color.parseColor("#ccffffff")
            style = Paint.Style.FILL
        }
        /**
         * This counts draws per song id for the whole run and is never reset, unlike
         * song.playCount.
         */
        val realSongPlayCount = mutableMapOf<Int, Int>()
        lateinit var subscription: Subscription

        init {
            // runBlocking keeps all setup on the constructing thread and returns only after the
            // block finishes.
            runBlocking {
                paints = colors.map { c ->
                    Paint().also {
                        it.color = c
                        it.style = Paint.Style.FILL
                    }
                }
                statPaints = statColors.map { c ->
                    Paint().also {
                        it.color = c
                        it.style = Paint.Style.FILL
                    }
                }
                allSongs = CategoryServiceNew.getAllSongsInCategoryUpToLevel(context, 2, 5).toMutableList()
                allSongs.forEach { song ->
                    song.playCount = 0
                    song.answersCorrectness = 0
                }
                // For example, a height of 1920 px with 240 songs gives rows of 8 px.
                rowHeight = heightPx.toFloat() / allSongs.size
                playWidth = widthPx / 100f

                val category = Category();category.id = 2
                // The first tick comes after about 1.1 s, and then one comes every 100 ms for 200
                // ticks (indices 0–199). Each is handled on the main thread, where view state is
                // changed and invalidate is called.
                subscription = Observable.interval(100, TimeUnit.MILLISECONDS)
                    .delay(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(200)
                    .subscribe({
                        // The integer division grows the pool by 20 every 10 ticks: ticks 0–9 use
                        // 30 songs, 10–19 use 50, and 190–199 use up to 410.
                        val n = 30+it/10*20
                        // On every tenth tick after the first, each drawn song's playCount is set
                        // to 0 for even ids and to 1 for odd ids.
                        if (it != 0L && it % 10L == 0L) {
                            val playedSongs = allSongs.filter { s -> s.playCount > 0 }
                            playedSongs.forEach { s ->
                                if (s.id % 2 == 0) s.playCount = 0 else s.playCount = 1
                            }
                        }

                        // sortedBy and take make new lists that hold the same Song objects, so
                        // changes made through the service show up in allSongs.
                        val setupSongs = allSongs.sortedBy { s -> s.id }.take(n.toInt())
                        val service = SongDrawServiceImpl(
                            setupSongs.toMutableList(), 10, RoundType.SINGLEPLAYER, PlayerTaskFactory(context)
                        )

                        for (i in 0 until 10) {
                            val answerTimeMs = i
                            val songInRound = service.getSong(category)
                            // This bumps the playCount of the shared Song object, and
                            // realSongPlayCount keeps the permanent tally.
                            songInRound.playCount += 1
                            val lastValue = realSongPlayCount[songInRound.id] ?: 0;
                            realSongPlayCount[songInRound.id] = lastValue + 1
                            val answer = answerQuestion(songInRound, { song: Song ->
                                val realPlayCount = realSongPlayCount[song.id] ?: 1
                                // The chance of a correct answer is 1 in max(1, 10 / draws) with
                                // integer division. One draw gives 10%, four draws give 10/4 = 2
                                // (50%), and ten or more always give a correct answer.
                                val distractionCoeff = maxOf(1, 10 / realPlayCount)
                                r.nextInt(distractionCoeff) == 0
                            })
                            Log.w("GTS", "answer $answer")
                            // The service is told the outcome before the song's own correctness
                            // score is updated.
                            service.setLastAnswerCorrectness(answer)
                            if (answer) {
                                // A correct answer halves a score below -1 toward zero, so -5
                                // becomes -2; otherwise it adds one. Wrong answers mirror this, so
                                // 5 becomes 2.
                                if (songInRound.answersCorrectness < -1) {
                                    songInRound.answersCorrectness = songInRound.answersCorrectness / 2
                                } else {
                                    songInRound.answersCorrectness += 1
                                }
                            } else {
                                if (songInRound.answersCorrectness > 1) {
                                    songInRound.answersCorrectness = songInRound.answersCorrectness / 2
                                } else {
                                    songInRound.answersCorrectness -= 1
                                }
                            }
                        }
                        // service.stats needs at least three entries, which are added to the
                        // running totals.
                        val lastRoundStats = service.stats
                        drawStats[0] = drawStats[0] + lastRoundStats[0]
                        drawStats[1] = drawStats[1] + lastRoundStats[1]
                        drawStats[2] = drawStats[2] + lastRoundStats[2]
                        drawStatsCumulated.add(intArrayOf(drawStats[0], drawStats[1], drawStats[2]))
                        iter += 1
                        Log.w("GTS", "invalidate $drawStats")
                        invalidate()
                    }, Throwable::printStackTrace)
            }
        }

        fun answerQuestion(song: Song, answerer: (Song) -> Boolean): Boolean {
            return answerer(song)
        }

        /**
         * This assumes init assigned subscription; otherwise the lateinit access throws.
         */
        fun stopIt() {
            subscription.unsubscribe()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawARGB(255, 255, 255, 255)
            Log.i("GTS", "height $rowHeight")
            var i = 0
            // Rows follow id order, the same order the draw pool is taken in, and each bar's
            // length is draws × playWidth in one of six cycling colours.
            allSongs.sortedBy { s ->
                s.id
            }.forEach {s ->
                val realPlayCount = realSongPlayCount[s.id] ?: 0
                val top = i*rowHeight!!
                val playWidthLimit = playWidth!!*realPlayCount
                val bottom = (i*rowHeight!!)+rowHeight!!
                val paint = paints[i % paints.size]
                canvas.drawRect(0f, top, playWidthLimit, bottom, paint)
                i++
            }

            // Each snapshot takes a 2 px column, so the chart starts over after widthPx/2 rounds;
            // for example, a width of 1080 resets at 540 rounds.
            if(drawStatsCumulated.size >= widthPx/2) {
                drawStatsCumulated.clear()
            }

            // A translucent white band is drawn between 550 and 250 px above the bottom as the
            // chart background.
            canvas.drawRect(0f, (heightPx - 550).toFloat(), widthPx.toFloat(), (heightPx - 250).toFloat(), whiteTransparent)
            drawStatsCumulated.forEachIndexed { stIndex, statArray ->
                val sum = statArray.sum()
                var j:Int = 0
                statArray.forEach { statAbsolute ->
                    val currentStackBottom = 300
                    // Each counter's share of the snapshot total sets its height at 300 + percent
                    // × 2 px above the bottom. A share of 0.25 puts a 2 px mark at 350. When the
                    // total is zero the share is NaN, toInt gives 0, and the mark sits at 300.
                    val relativePercent = statAbsolute / sum.toFloat()
                    val currentStackTop = currentStackBottom + (relativePercent*100).toInt()*2f
                    // Snapshot stIndex takes x from 2·stIndex to 2·stIndex + 2, wrapped by the
                    // screen width.
                    val currentRight = 2*stIndex.toFloat()
                    val leftX = currentRight % widthPx
                    val rightX = (currentRight+2) % widthPx
                    // j picks red, pink or orange for the first, second or third counter, so each
                    // snapshot must have no more than three values.
                    canvas.drawRect(leftX, heightPx - currentStackTop - 2, rightX, heightPx - currentStackTop, statPaints[j])
                    j += 1
                }
            }

        }
    }
}

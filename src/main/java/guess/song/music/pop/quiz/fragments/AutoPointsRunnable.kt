/*
 * Schedules two fragment steps on the handler when run: scores after 2000 ms, then pictures 750 ms
 * later.
 */
package guess.song.music.pop.quiz.fragments

import android.os.Handler

class AutoPointsRunnable(
    private val handler: Handler,
    private val fragment: CategoryProgressFragment
): Runnable {

    override fun run() {
        handler.postDelayed(ShowScoresRunnable(fragment), 2000L)
        handler.postDelayed(ShowPicturesRunnable(fragment), 2750L)
    }

}

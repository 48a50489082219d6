/*
 * Defers a call to CategoryProgressFragment.saveTimesShowed with the captured context, category,
 * level and count until it is run.
 */
package guess.song.music.pop.quiz.fragments

import android.content.Context

class SaveTimesShowedRunnable(
    private val context: Context,
    private val categoryId: Int,
    private val level: Int,
    private val timesShowed: Int
): Runnable {

    override fun run() {
        CategoryProgressFragment.saveTimesShowed(context, categoryId, level, timesShowed)
    }

}

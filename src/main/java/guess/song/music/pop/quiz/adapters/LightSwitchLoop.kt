package guess.song.music.pop.quiz.adapters

import android.view.View

class LightSwitchLoop(private val adapter: CategoriesListAdapter, private val next: CategoriesListAdapter.LightSwitcherSubscribtionOnNext) {
    suspend fun run() {
        // Row count is taken once, before the first switch
        val size = adapter.rows.size

        for (x in 0 until size) {
            // Each row is cast to View, so a non-View row throws ClassCastException.
            next.switchLights(x, adapter.rows[x] as View)
        }
    }
}

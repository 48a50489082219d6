/*
 * Shows or hides one light in a row, so that the lights before a position are lit and the rest are
 * hidden.
 */
package guess.song.music.pop.quiz.adapters

import android.view.View

class LightVisibilityTask(private val index: Int, private val position: Int, private val lights: List<View>) {
    fun invoke() {
        // Example: with position 3, indices 0–2 become visible and index 3 and above become
        // invisible.
        if (index<position){
            this.lights[index].visibility = View.VISIBLE
        } else {
            this.lights[index].visibility = View.INVISIBLE
        }
    }
}

/*
 * Keeps a view clear of the system bars by setting its left, right and bottom margins to the
 * requested extra offsets plus the system-bar insets. This is recomputed each time insets are
 * applied, and the top margin is left alone.
 */
package guess.song.music.pop.quiz.activities

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun adjustToNavigationBar(rootView: View, left: Float = 0.0f, right: Float = 0.0f, bottom: Float = 0.0f) {
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The view's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = left.toInt() + insets.left
        params.bottomMargin = bottom.toInt() + insets.bottom
        params.rightMargin = right.toInt() + insets.right
        view.layoutParams = params
        // Returning CONSUMED stops these insets from being passed on to the view's children.
        WindowInsetsCompat.CONSUMED
    }
}

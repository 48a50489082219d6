/*
 * Makes the animated view visible when the slide-in animation ends; the view must be non-null by
 * then or this throws.
 */
package guess.song.music.pop.quiz.fragments

import android.view.View
import android.view.animation.Animation

import com.veldazo.mobile.tools.animations.BasicAnimationListener

class SlideInAnimationListener(
    private val animatedView: View?
): BasicAnimationListener() {

    override fun onAnimationEnd(animation: Animation) {
        animatedView!!.visibility = View.VISIBLE
    }

}

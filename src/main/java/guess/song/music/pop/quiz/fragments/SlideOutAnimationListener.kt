/*
 * Wraps another animation listener and forwards start and repeat unchanged; on end it hides the
 * fragment's rewards container before forwarding.
 */
package guess.song.music.pop.quiz.fragments

import android.view.View
import android.view.animation.Animation

import com.veldazo.mobile.tools.animations.BasicAnimationListener

class SlideOutAnimationListener(
    private val animationListener: Animation.AnimationListener,
    private val fragment: CategoryProgressFragment
): BasicAnimationListener() {

    override fun onAnimationStart(animation: Animation) {
        animationListener.onAnimationStart(animation)
    }

    override fun onAnimationRepeat(animation: Animation) {
        animationListener.onAnimationRepeat(animation)
    }

    override fun onAnimationEnd(animation: Animation) {
        // Hidden before the wrapped listener runs, so that listener already sees it invisible;
        // INVISIBLE keeps its layout space.
        fragment.rewardsOuterContainer!!.visibility = View.INVISIBLE
        animationListener.onAnimationEnd(animation)
    }

}

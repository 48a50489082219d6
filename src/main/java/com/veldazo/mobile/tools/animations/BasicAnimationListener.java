package com.veldazo.mobile.tools.animations;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, so subclasses override only the steps they need.
 */
public class BasicAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

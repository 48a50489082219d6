package com.veldazo.mobile.tools.animations;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the view invisible (it keeps its space) when its animation ends.
 */
public class InvisibleViewOnEndAnimationListener extends BasicAnimationListener {

    private final View view;

    public InvisibleViewOnEndAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
    }
}

/*
 * Overrides only the start step of the do-nothing listener, so the view's visibility is left
 * unchanged at end or repeat.
 */
package com.veldazo.mobile.tools.animations;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the view visible when its animation starts.
 */
public class ShowOnStartAnimationListener extends BasicAnimationListener {

    private final View view;

    public ShowOnStartAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }
}

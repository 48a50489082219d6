package com.veldazo.mobile.tools.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationFactory {

    /**
     * Alpha 1 to 0 over duration ms, starting after offset ms.
     */
    public static Animation fadeOutAnimation(int duration, int offset) {
        return alphaAnimation(1f, 0f, duration, offset);
    }

    /**
     * Alpha 0 to 1 over duration ms, starting after offset ms.
     */
    public static Animation fadeInAnimation(int duration, int offset) {
        return alphaAnimation(0f, 1f, duration, offset);
    }

    private static Animation alphaAnimation(float from, float to, int duration, int offset) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setStartOffset(offset);
        return animation;
    }
}

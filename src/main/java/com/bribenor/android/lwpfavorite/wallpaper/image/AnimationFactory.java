package com.bribenor.android.lwpfavorite.wallpaper.image;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides for changing the full-screen picture.
 */
public final class AnimationFactory {

    private static final long DURATION_MS = 300L;

    private AnimationFactory() {
    }

    /** The next picture slides in from the right. */
    public static Animation forwardAnimation() {
        return slideIn(1f);
    }

    /** The previous picture slides in from the left. */
    public static Animation backwardAnimation() {
        return slideIn(-1f);
    }

    private static Animation slideIn(float fromX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(DURATION_MS);
        return animation;
    }
}

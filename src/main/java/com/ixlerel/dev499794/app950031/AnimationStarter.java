/*
 * Runnable that, when run, starts a stored Animation on a View, but only if the View still exists,
 * the animation is non-null and the View is not GONE.
 */
package com.ixlerel.dev499794.app950031;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        // Held weakly so this Runnable does not keep the View from being garbage collected.
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View v = viewRef.get();
        if ((v != null) && animation != null) {
            if (v.getVisibility() == View.GONE) {
                return; // skip animation if view is gone
            }
            v.startAnimation(animation);
        }
    }
}

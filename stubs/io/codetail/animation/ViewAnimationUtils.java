// Stand-in for CircularReveal's io.codetail.animation.ViewAnimationUtils (not served):
// createCircularReveal hands on to the platform's android.view.ViewAnimationUtils from API 21.
// Below API 21 the platform has no circular reveal: the animator then runs for its duration
// without clipping the view, so its listeners are still called.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY,
                                                float startRadius, float endRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY,
                    startRadius, endRadius);
        }
        // Unlike the library, this animator has no target view; it only steps a float between the
        // radii.
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}

/*
 * Builds view property animators and computes the usable screen height. Each animator method sets
 * duration and interpolator, attaches the optional listeners through addListeners, makes the view
 * VISIBLE and returns the animator unstarted. The caller must call start().
 */
package app.mime;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;

public class AnimationHelper {
    
    public static Animator fadeIn(View view, long duration, Interpolator interpolator, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        // Runs Alpha from 0 to 1; making the view visible first is what lets the fade be seen.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "Alpha", new float[]{0.0f, 1.0f});
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        addListeners(objectAnimator, animatorListener, animatorUpdateListener);
        view.setVisibility(View.VISIBLE);
        return objectAnimator;
    }
    
    public static Animator fadeOut(View view, long duration, Interpolator interpolator, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        // With a single value, the animator runs from the view's current alpha down to 0. The view
        // stays VISIBLE afterwards.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "Alpha", new float[]{0.0f});
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        addListeners(objectAnimator, animatorListener, animatorUpdateListener);
        view.setVisibility(View.VISIBLE);
        return objectAnimator;
    }
    
    /** Attaches the caller's listeners, each only when given. */
    private static void addListeners(ObjectAnimator objectAnimator, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        if (animatorListener != null) {
            objectAnimator.addListener(animatorListener);
        }
        if (animatorUpdateListener != null) {
            objectAnimator.addUpdateListener(animatorUpdateListener);
        }
    }

    public static final float getVisibleHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // The real metrics include the system bars, so subtracting the navigation bar height
        // gives, for example, 2400 − 120 = 2280 px.
        return ((float) displayMetrics.heightPixels) - SelectFragment.navigationBarHeight(activity);
    }
    
    public static Animator slideInOut(View view, long duration, Interpolator interpolator, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener, boolean inout) {
        float[] fArr = new float[1];
        // The target comes from the measured height: a 300 px view goes to −300 (up) when inout is
        // true and to +300 otherwise. A view not yet measured has height 0 and does not move.
        fArr[0] = inout ? (float) (-view.getMeasuredHeight()) : (float) view.getMeasuredHeight();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "TranslationY", fArr);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        addListeners(objectAnimator, animatorListener, animatorUpdateListener);
        view.setVisibility(View.VISIBLE);
        return objectAnimator;
    }
}

/*
 * Drives the sweep of a CircleProgressGadient from a value animator's progress, redrawing the view
 * on each frame.
 */
package anim;

import android.animation.ValueAnimator;

import com.quavito.app.widget.CircleProgressGadient;

/**
 * Moves the arc of a CircleProgressGadient from one angle to another as its animator runs.
 */
public class ProgressAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final CircleProgressGadient view;
    public final float fromAngle;
    public final float toAngle;

    public ProgressAnimListener(CircleProgressGadient view, float fromAngle, float toAngle) {
        this.view = view;
        this.fromAngle = fromAngle;
        this.toAngle = toAngle;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Uses the animated fraction, which the animator's interpolator has already shaped, so
        // easing carries over to the arc; e.g. from 90 to 270 at fraction 0.5 gives 180.
        view.sweepAngle = fromAngle + (toAngle - fromAngle) * animation.getAnimatedFraction();
        // Setting the field alone does not redraw; invalidate asks for a new frame with the new
        // sweep.
        view.invalidate();
    }
}

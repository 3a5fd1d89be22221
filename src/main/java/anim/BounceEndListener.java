/*
 * Clears a BounceViewPager's bounce state when the spring animation ends, so the pager can start
 * its next bounce from zero offset.
 */
package anim;

import androidx.dynamicanimation.animation.DynamicAnimation;

import com.quavito.app.widget.BounceViewPager;

/**
 * Ends a bounce of a BounceViewPager once its spring is back at rest.
 */
public class BounceEndListener implements DynamicAnimation.OnAnimationEndListener {
    public final BounceViewPager pager;

    public BounceEndListener(BounceViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        // Runs on every end, cancelled or not, so a spring that is interrupted also leaves the
        // pager unbounced with no leftover offset.
        pager.bounced = false;
        pager.offsetX = 0;
    }
}

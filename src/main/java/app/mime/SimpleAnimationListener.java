/*
 * Abstract adapter with empty start and repeat callbacks, so subclasses implement only
 * onAnimationEnd.
 */
package app.mime;

import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {


    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

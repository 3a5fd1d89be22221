/*
 * Runs the final steps of a close once the offset animation ends, or at once when OffsetTask
 * passes null because it started no animator. It clears owner.D0, calls owner.v(true) if the close
 * task asked for notifyFinish, and calls t(None) while y0 is still LoadFinish.
 */
package com.quavito.app.refresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.quavito.app.refresh.layout.constant.RefreshState;

public class OffsetEndListener extends AnimatorListenerAdapter {
    public final OffsetTask offsetTask;

    public OffsetEndListener(OffsetTask offsetTask) {
        this.offsetTask = offsetTask;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        SmartRefreshLayout smartRefreshLayout;

        // An ending animator whose duration is zero is ignored entirely, so none of these steps
        // run for it.
        if (animator == null || animator.getDuration() != 0) {
            CloseTask closeTask = this.offsetTask.closeTask;
            closeTask.owner.D0 = false;
            if (closeTask.notifyFinish) {
                closeTask.owner.v(true);
            }
            smartRefreshLayout = this.offsetTask.closeTask.owner;
            if (smartRefreshLayout.y0 == RefreshState.LoadFinish) {
                smartRefreshLayout.t(RefreshState.None);
            }
        }
    }
}

/*
 * Second stage of a close, posted by CloseTask with the offset it computed. When owner.N is set
 * and the offset is negative, it asks the content wrapper's finishScroll for an update listener
 * and applies it once. Depending on the sign of owner.b, that listener, notifyFinish and owner.H,
 * it either builds an animator through x0.a, resets through x0.b and x0.c after cancelling H0, or
 * calls t(None). OffsetEndListener then runs when the animator ends, or at once if none was built.
 */
package com.quavito.app.refresh.layout;

import api.RefreshContent;

import android.animation.ValueAnimator;

import com.quavito.app.refresh.layout.constant.RefreshState;

import wrapper.ContentWrapper;

public class OffsetTask implements Runnable {
    public final CloseTask closeTask;
    public final int offset;

    public OffsetTask(CloseTask closeTask, int i) {
        this.closeTask = closeTask;
        this.offset = i;
    }

    @Override
    public void run() {
        SmartRefreshLayout smartRefreshLayout = this.closeTask.owner;
        int i2 = this.offset;
        ValueAnimator.AnimatorUpdateListener scrollListener;
        if (!smartRefreshLayout.N || i2 >= 0) {
            scrollListener = null;
        } else {
            RefreshContent u0=smartRefreshLayout.u0;
            int b2=smartRefreshLayout.b;
            scrollListener = ((ContentWrapper) u0).finishScroll(b2);
            if (scrollListener != null) {
                // A 0-to-0 animator gives the listener one update without starting any animation.
                ValueAnimator ofInt = ValueAnimator.ofInt(0, 0);
                scrollListener.onAnimationUpdate(ofInt);
            }
        }
        ValueAnimator valueAnimator2 = null;
        OffsetEndListener offsetEndListener = new OffsetEndListener(this);
        CloseTask closeTask=this.closeTask;
        SmartRefreshLayout smartRefreshLayout2=closeTask.owner;
        int i3 = smartRefreshLayout2.b;
        // The branches are checked in order, so a positive b always takes this one.
        if (i3 > 0) {
            valueAnimator2 = ((SmartRefreshLayout.k_2) smartRefreshLayout2.x0).a(0);
        } else if (scrollListener != null || i3 == 0) {
            ValueAnimator valueAnimator3 = smartRefreshLayout2.H0;
            if (valueAnimator3 != null) {
                valueAnimator3.setDuration(0);
                closeTask.owner.H0.cancel();
                closeTask.owner.H0 = null;
            }
            ((SmartRefreshLayout.k_2) closeTask.owner.x0).b(0, false);
            ((SmartRefreshLayout.k_2) closeTask.owner.x0).c(RefreshState.None);
        } else if (!closeTask.notifyFinish || !smartRefreshLayout2.H) {
            valueAnimator2 = ((SmartRefreshLayout.k_2) smartRefreshLayout2.x0).a(0);
        } else {
            int i4 = smartRefreshLayout2.j0;
            // With j0 = 200, b = -300 is below -200 and animates to -200, while b = -150 calls
            // t(None) and builds no animator.
            if (i3 < -i4) {
                valueAnimator2 = ((SmartRefreshLayout.k_2) smartRefreshLayout2.x0).a(-i4);
            } else {
                smartRefreshLayout2.t(RefreshState.None);
            }
        }
        if (valueAnimator2 != null) {
            valueAnimator2.addListener(offsetEndListener);
        } else {
            // Passing null makes the listener run its finishing steps immediately, since null
            // skips its duration check.
            offsetEndListener.onAnimationEnd(null);
        }
    }
}

/*
 * Closes the owning layout's load-more state in up to two runs of the same Runnable, using step to
 * tell them apart. On the first run it inspects owner.y0 and owner.z0: it may reset z0, cancel a
 * running H0 animator, or call owner.t with LoadFinish, bump step and repost itself after delay
 * ms. On a later run it asks t0.g for a wait time, works out an offset, replays touch events when
 * owner.n or owner.d0 is set, and posts an OffsetTask carrying that offset. notifyFinish and
 * keepState only steer these steps.
 */
package com.quavito.app.refresh.layout;

import android.animation.ValueAnimator;
import android.view.MotionEvent;

import com.quavito.app.refresh.layout.constant.RefreshState;

import wrapper.ContentWrapper;

import java.util.Objects;

public class CloseTask implements Runnable {
    public final boolean keepState;
    public final boolean notifyFinish;
    public final SmartRefreshLayout owner;
    public final int delay;
    public int step;

    public CloseTask(SmartRefreshLayout smartRefreshLayout, int i, boolean z, boolean z2) {
        this.owner = smartRefreshLayout;
        this.delay = i;
        this.notifyFinish = z;
        this.keepState = z2;
        this.step = 0;
    }

    @Override
    public void run() {
        int i = this.step;
        if (i == 0) {
            RefreshState refreshState = (RefreshState) owner.y0;
            if (refreshState == RefreshState.None && ((RefreshState) owner.z0) == RefreshState.Loading) {
                owner.z0=(RefreshState.None);
            } else {
                ValueAnimator valueAnimator = owner.H0;
                // The cancel branch below runs only when H0 exists, y0 is dragging or
                // LoadReleased, and y0 is a footer state.
                if (valueAnimator == null || !(refreshState.isDragging || refreshState == RefreshState.LoadReleased) || !refreshState.isFooter) {
                    SmartRefreshLayout smartRefreshLayout = owner;
                    if (smartRefreshLayout.y0 == RefreshState.Loading && smartRefreshLayout.t0 != null && smartRefreshLayout.u0 != null) {
                        // Bumping step sends the reposted run into the second phase below instead
                        // of repeating this check.
                        this.step = i + 1;
                        smartRefreshLayout.w0.postDelayed(this, (long) this.delay);
                        this.owner.t(RefreshState.LoadFinish);
                        return;
                    }
                } else {
                    valueAnimator.setDuration(0);
                    owner.H0.cancel();
                    owner.H0 = null;
                    // A null result from x0.a(0) selects None; any returned animator selects
                    // PullUpCanceled.
                    if (((SmartRefreshLayout.k_2) owner.x0).a(0) == null) {
                        owner.t(RefreshState.None);
                    } else {
                        owner.t(RefreshState.PullUpCanceled);
                    }
                }
            }
            // Reached from every first-run path that did not repost, including the z0 reset and
            // the animator cancel.
            if (this.notifyFinish) {
                owner.v(true);
                return;
            }
            return;
        }
        SmartRefreshLayout smartRefreshLayout2 = owner;
        int g = smartRefreshLayout2.t0.g(smartRefreshLayout2, this.keepState);
        Objects.requireNonNull(owner);
        // A result of Integer.MAX_VALUE ends the task here, with no offset task posted.
        if (g < Integer.MAX_VALUE) {
            SmartRefreshLayout smartRefreshLayout6 = owner;
            int i2 = 0;
            // i2 becomes 1 only if notifyFinish, owner.H, a negative owner.b and canLoadMore on
            // the content all hold.
            if (this.notifyFinish && smartRefreshLayout6.H && smartRefreshLayout6.b < 0 && ((ContentWrapper) smartRefreshLayout6.u0).canLoadMore()) {
                i2 = 1;
            }
            SmartRefreshLayout smartRefreshLayout7 = owner;
            // With i2 set, i3 is the part of b beyond -j0: b = -300 and j0 = 200 give -300 -
            // max(-300, -200) = -100, while b = -150 gives 0. Without i2, i3 is b itself.
            int i3 = smartRefreshLayout7.b - (i2 != 0 ? Math.max(smartRefreshLayout7.b, -smartRefreshLayout7.j0) : 0);
            SmartRefreshLayout smartRefreshLayout8 = owner;
            if (smartRefreshLayout8.n || smartRefreshLayout8.d0) {
                long currentTimeMillis = System.currentTimeMillis();
                SmartRefreshLayout smartRefreshLayout9 = owner;
                if (smartRefreshLayout9.n) {
                    smartRefreshLayout9.i = (float) smartRefreshLayout9.k;
                    SmartRefreshLayout smartRefreshLayout10 = owner;
                    smartRefreshLayout10.d = smartRefreshLayout10.b - i3;
                    smartRefreshLayout10.n = false;
                    // Sends an ACTION_DOWN (action 0) at y = k, plus i3 when G is set, plus 2a,
                    // through d, after storing k in i and b - i3 in d and clearing n.
                    SmartRefreshLayout.d(smartRefreshLayout9, MotionEvent.obtain(currentTimeMillis, currentTimeMillis, 0, smartRefreshLayout9.j, (smartRefreshLayout10.k + ((float) (smartRefreshLayout10.G ? i3 : 0))) + ((float) (smartRefreshLayout10.a * 2)), 0));
                    SmartRefreshLayout smartRefreshLayout11 = owner;
                    // Then sends an ACTION_MOVE (action 2) through e at the same x and the same
                    // timestamp, at y = k plus i3 when G is set.
                    SmartRefreshLayout.e(smartRefreshLayout11, MotionEvent.obtain(currentTimeMillis, currentTimeMillis, 2, smartRefreshLayout11.j, smartRefreshLayout11.k + ((float) (smartRefreshLayout11.G ? i3 : 0)), 0));
                }
                SmartRefreshLayout smartRefreshLayout12 = owner;
                if (smartRefreshLayout12.d0) {
                    smartRefreshLayout12.c0 = 0;
                    // Sends an ACTION_UP (action 1) at (j, k) through f after c0 is zeroed; d0 and
                    // d are cleared afterwards.
                    SmartRefreshLayout.f(smartRefreshLayout12, MotionEvent.obtain(currentTimeMillis, currentTimeMillis, 1, smartRefreshLayout12.j, smartRefreshLayout12.k, 0));
                    SmartRefreshLayout smartRefreshLayout13 = owner;
                    smartRefreshLayout13.d0 = false;
                    smartRefreshLayout13.d = 0;
                }
            }
            SmartRefreshLayout smartRefreshLayout14 = owner;
            // The offset task waits g ms only while b is negative; otherwise it is posted with no
            // delay.
            smartRefreshLayout14.w0.postDelayed(new OffsetTask(this, i3), smartRefreshLayout14.b < 0 ? (long) g : 0);
        }
    }
}

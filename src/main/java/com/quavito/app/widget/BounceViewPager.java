/*
 * Lets the user drag past the first or last page: on a move the pager cannot follow, it shifts
 * itself by half the finger distance and reports a fraction to a BounceHost context. On release it
 * fires the refresh callback when the shift passes a sixth of the width, then springs back. downX,
 * offsetX and bounced carry state from the move events to the release.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import anim.BounceEndListener;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.viewpager.widget.ViewPager;

import host.BounceHost;


public class BounceViewPager extends ViewPager {

    public boolean bounced = false;

    public Rect restRect = new Rect();

    public float downX = 0;
    public int offsetX = 0;

    public OnRefreshListener refreshListener;


    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public interface OnRefreshListener {
        void onBounceLeft();
        void onBounceRight();
    }


    public BounceViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException thrown by the superclass is swallowed, and the event is then
        // reported as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 当前tab是第一个或者最后一个时开始bounce动画
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A downX of 0 means no move has been recorded for this drag, so the first move's
                // x becomes the reference point.
                if (downX == 0) {
                    downX = ev.getX();
                }
                // Half the distance moved since the first move, positive when the finger goes
                // left; e.g. downX 300 and x 100 give 100, which asks canScrollHorizontally about
                // scrolling toward the next page.
                offsetX = (int) (downX - ev.getX()) / 2;
                if (!canScrollHorizontally(offsetX)) {
                    setTranslationX(-offsetX);
                    bounced = true;
                    // The fraction shrinks as the pull grows; e.g. width 1000 and offsetX 100 give
                    // 0.9.
                    float fraction = 1f - (float) Math.abs(offsetX) / (float) (getRight() - getLeft());
                    if (getContext() instanceof BounceHost) {
                        ((BounceHost) getContext()).onPagerBounce(fraction);
                    }
                    // Returning true consumes the move, so ViewPager does not also scroll.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Every release ends the drag, so the next one records its own start.
                downX = 0;
                if (bounced) {
                    int offset = this.offsetX;
                    if (refreshListener != null) {
                        // With a width of 600 the threshold is 100 px: offset 120 calls
                        // onBounceLeft, offset -120 calls onBounceRight, and anything in between
                        // calls neither.
                        if (offset > getWidth() / 6) {
                            refreshListener.onBounceLeft();
                        } else if (offset < -getWidth() / 6) {
                            refreshListener.onBounceRight();
                        }
                    }
                    // 松手复位
                    SpringAnimation animation = new SpringAnimation(this, DynamicAnimation.TRANSLATION_X, restRect.left);
                    // Damping 0.5 and stiffness 200.
                    animation.getSpring().setDampingRatio(0.5f).setStiffness(200f);
                    animation.addEndListener(new BounceEndListener(this));
                    animation.setStartVelocity(1f);
                    // The spring returns TRANSLATION_X to restRect.left, and the host is told the
                    // fraction is back to 1.
                    animation.animateToFinalPosition(restRect.left);
                    if (getContext() instanceof BounceHost) {
                        ((BounceHost) getContext()).onPagerBounce(1);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Clears any leftover bounce offset when the window is hidden.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            this.setTranslationX(0);
        }
    }
}

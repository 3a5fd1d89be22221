package com.quavito.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import anim.BounceEndListener;

import f1.b_2;

import host.BounceHost;

import java.util.Objects;

/**
 * Pager that lets the first and last page be dragged past its edge and springs back on release,
 * reporting the overscroll to OnRefreshListener and to a BounceHost context.
 */
public class BounceViewPager extends b_2 {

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

    /**
     * If the superclass throws IllegalArgumentException while intercepting, the pager reports no
     * interception and the event goes on to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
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
                // downX of 0 means no drag start is recorded yet, so the first MOVE records it. A
                // touch that really starts at x = 0 is recorded again on the next MOVE.
                if (downX == 0) {
                    downX = ev.getX();
                }
                // The cast binds before the division, so the difference is truncated and then
                // halved to damp the drag. For example, 101.6 px of finger travel gives an offset
                // of 50.
                offsetX = (int) (downX - ev.getX()) / 2;
                // A positive offset (finger moving left) asks whether the pager can scroll right.
                // The bounce only happens at the end the pager cannot scroll past. Returning true
                // keeps the MOVE from the superclass.
                if (!canScrollHorizontally(offsetX)) {
                    setTranslationX(-offsetX);
                    bounced = true;
                    // Share of the width still free. For example, width 1000 and offset 100 give
                    // 0.9. On release the host is sent 1.
                    float fraction = 1f - (float) Math.abs(offsetX) / (float) (getRight() - getLeft());
                    if (getContext() instanceof BounceHost) {
                        ((BounceHost) getContext()).onPagerBounce(fraction);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (bounced) {
                    int offset = this.offsetX;
                    if (refreshListener != null) {
                        // The threshold is a sixth of the width. On a 1080 px pager that is an
                        // offset of 180, which is about 360 px of finger travel because of the
                        // halving.
                        if (offset > getWidth() / 6) {
                            refreshListener.onBounceLeft();
                        } else if (offset < -getWidth() / 6) {
                            refreshListener.onBounceRight();
                        }
                    }
                    downX = 0;
                    // 松手复位
                    p0.d_2 animation = new p0.d_2(this, p0.b_2.k, restRect.left);
                    p0.e_2 springForce = animation.r;
                    Objects.requireNonNull(springForce);
                    // Damping 0.5 and stiffness 200. The stiffness is stored as its square root,
                    // about 14.14.
                    float mDampingRatio = 0.5f;
                    springForce.b = mDampingRatio;
                    int stiffness = 200;
                    animation.r.c = false;
                    animation.r.a = Math.sqrt(stiffness);
                    animation.r.c = false;
                    BounceEndListener bounceAnimationListener = new BounceEndListener(this);
                    // Only adds the listener if an equal one is not already registered.
                    if (!animation.i.contains(bounceAnimationListener)) {
                        animation.i.add(bounceAnimationListener);
                    }
                    animation.a = 1f;
                    // 弹回到最终位置
                    float finalPosition = restRect.left;
                    // When animation.e is already set, only the target is moved to restRect.left
                    // and nothing else is restarted.
                    if (animation.e) {
                        animation.s = finalPosition;
                    } else {
                        if (animation.r == null) {
                            animation.r = new p0.e_2(finalPosition);
                        }
                        p0.e_2 spring = animation.r;
                        double finalValue = (float) (spring.i = finalPosition);
                        if (finalValue > Float.MAX_VALUE) {
                            throw new UnsupportedOperationException("Final position of the spring cannot be greater than the max value.");
                        }
                        if (finalValue < animation.f) {
                            throw new UnsupportedOperationException("Final position of the spring cannot be less than the min value.");
                        }
                        spring.e = (spring.d = Math.abs((double) (animation.h * 0.75F))) * 62.5;
                        // Registering must happen on the main thread. The check comes before any
                        // state is changed.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            throw new AndroidRuntimeException("Animations may only be started on the main thread");
                        }
                        if (!animation.e) {
                            animation.e = true;
                            float startValue = animation.d.c(animation.c);
                            animation.b = startValue;
                            if (startValue > Float.MAX_VALUE || startValue < animation.f) {
                                throw new IllegalArgumentException("Starting value need to be in between min value and max value");
                            }
                            p0.a_2 handler = p0.a_2.a();
                            // The frame callback is posted only when the list was empty, so one
                            // callback serves every registered animation.
                            if (handler.b.size() == 0) {
                                if (handler.d == null) {
                                    handler.d = new p0.a_2.d_2(handler.c);
                                }
                                p0.a_2.d_2 provider = (p0.a_2.d_2) handler.d;
                                provider.b.postFrameCallback(provider.c);
                            }
                            if (!handler.b.contains(animation)) {
                                handler.b.add(animation);
                            }
                        }
                    }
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
        // Clears any leftover bounce offset so the pager is not still shifted when its window
        // comes back.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            this.setTranslationX(0);
        }
    }
}

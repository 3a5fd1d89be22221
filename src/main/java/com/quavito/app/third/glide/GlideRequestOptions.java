package com.quavito.app.third.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Request options whose chained calls return this type.
 */
@SuppressWarnings("unused")
public final class GlideRequestOptions extends g2.c_2 {

    /**
     * Each override calls the superclass and casts the result. A chained call that stops returning
     * a GlideRequestOptions therefore fails at once with ClassCastException. The declared return
     * type is still the superclass, so callers still cast.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions C(boolean flag) {
        return (GlideRequestOptions) super.C(flag);
    }

    /**
     * This matches apply, but it returns GlideRequestOptions, so callers need no cast.
     */
    public GlideRequestOptions applyOptionsTyped(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions c_5() {
        return (GlideRequestOptions) super.c_5();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This delegates to c_5 instead of super.clone(), so clone and c_5 produce copies the same
        // way.
        return (GlideRequestOptions) super.c_5();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions decode(Class resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions e(q1.d_2 strategy) {
        return (GlideRequestOptions) super.e(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions g(int resourceId) {
        return (GlideRequestOptions) super.g(resourceId);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions j() {
        // This sets t directly without calling super.j(), so any other work super.j() does is
        // skipped. It always returns this same instance.
        t = true;
        return this;
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions k() {
        return (GlideRequestOptions) super.k();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions l() {
        return (GlideRequestOptions) super.l();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions m() {
        return (GlideRequestOptions) super.m();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions u(int resourceId) {
        return (GlideRequestOptions) super.u(resourceId);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions set(o1.c_2 option, Object value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions y(o1.b_2 transformation) {
        return (GlideRequestOptions) super.y(transformation);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions z(boolean flag) {
        return (GlideRequestOptions) super.z(flag);
    }



}

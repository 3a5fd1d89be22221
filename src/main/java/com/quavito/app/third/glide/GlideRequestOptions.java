/*
 * Subclasses Glide's RequestOptions so chained option calls return GlideRequestOptions objects at
 * run time. Each override forwards to the superclass and casts the result back, relying on the
 * base method returning this object or a clone of it. Only applyOptionsTyped also declares
 * GlideRequestOptions as its return type. The other overrides keep RequestOptions, so callers cast
 * when they need this class.
 */
package com.quavito.app.third.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Request options whose chained calls return this type.
 */
@SuppressWarnings("unused")
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions {

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.RequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * Works like apply, but its declared type lets calls chain on GlideRequestOptions without a
     * cast. Options set in the argument override the matching ones held here.
     */
    public GlideRequestOptions applyOptionsTyped(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions apply(com.bumptech.glide.request.BaseRequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions clone() {
        // Returns a separate copy whose later changes do not affect this one; the cast holds
        // because cloning keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions downsample(DownsampleStrategy strategy) {
        // The downsample strategy decides how a decoded image is scaled toward the requested size.
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions format(DecodeFormat format) {
        // Chooses the preferred bitmap configuration for decoding, overriding the PREFER_RGB_565
        // default that CustomGlideModule sets.
        return (GlideRequestOptions) super.format(format);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.RequestOptions lock() {
        // It always returns this same instance.
        super.lock();
        return this;
    }

    @Override
    public com.bumptech.glide.request.RequestOptions optionalCenterCrop() {
        // The optional variants apply the transform only for resource types that have a matching
        // transformation, and leave other types untouched instead of failing.
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        // Sets one Glide Option; options form part of the cache key, so different values are
        // cached apart.
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions signature(com.bumptech.glide.load.Key transformation) {
        // The key is added to the cache key, so changing it makes Glide treat the load as a new
        // one.
        return (GlideRequestOptions) super.signature(transformation);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }



}

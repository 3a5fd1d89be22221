/*
 * Subclasses Glide's RequestBuilder so that chained option, listener and load calls return an
 * object of this class at run time. Each override delegates to the same method on the superclass
 * and casts the result back. Every cast relies on the base method returning this builder or a
 * clone of it, because a clone keeps the runtime class. The declared return types stay Glide's
 * base types, so a caller who wants this type must still cast. String models loaded through it
 * reach the loaders registered in CustomGlideModule when their prefixes match.
 */
package com.quavito.app.third.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

/**
 * Request builder whose chained calls return this type.
 */
@SuppressWarnings("unused")
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder {
    /**
     * Passes the arguments straight to Glide's constructor; transcodeClass is the type the
     * finished request delivers, such as Bitmap or Drawable.
     */
    public GlideRequestBuilder(Glide glide, RequestManager requestManager,
                               Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public com.bumptech.glide.RequestBuilder addListener(RequestListener options) {
        // addListener keeps the listeners added earlier and appends this one.
        return (GlideRequestBuilder<TranscodeType>) super.addListener(options);
    }

    @SuppressWarnings("unchecked")
    @Override
    public com.bumptech.glide.RequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions request) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(request);
    }

    @Override
    public com.bumptech.glide.RequestBuilder listener(RequestListener transitionOptions) {
        // Replaces every listener added earlier with this single one; null leaves none.
        return (GlideRequestBuilder) super.listener(transitionOptions);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(File file) {
        return (GlideRequestBuilder<TranscodeType>) super.load(file);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(String str) {
        // A string such as "pkg:a.b" or "data:image/png;base64,..." is matched against the
        // registered loaders by prefix when the request runs.
        return (GlideRequestBuilder<TranscodeType>) super.load(str);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The copy is a separate builder, so later changes to it do not reach this one.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions decode(Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        // The strategy decides whether source bytes, decoded results or both are kept in the disk
        // cache set up in CustomGlideModule.
        return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions error(int resourceId) {
        // Shown when the load fails, for example when ApkModelLoader finds no icon and reports
        // failure.
        return (GlideRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions lock() {
        // As in GlideRequestOptions, this returns this same instance.
        super.lock();
        return this;
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions optionalCircleCrop() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions override(int width, int height) {
        // Fixes the target size in pixels instead of taking it from the target view.
        return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions placeholder(int resourceId) {
        // Shown while the load is still running.
        return (GlideRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions signature(com.bumptech.glide.load.Key transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.signature(transformation);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions skipMemoryCache(boolean flag) {
        // When true, results are neither read from nor written to the memory cache; the disk cache
        // still applies.
        return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

}

package com.quavito.app.third.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

import k1.h_2;

/**
 * Request builder whose chained calls return this type.
 */
@SuppressWarnings("unused")
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder {
    public GlideRequestBuilder(k1.c_2 glide, h_2 requestManager,
                               Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The casts to GlideRequestBuilder<TranscodeType> are unchecked. TranscodeType is erased, so
     * at run time each cast only checks that the result is a GlideRequestBuilder.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions C(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.C(flag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public com.bumptech.glide.RequestBuilder D(g2.b_2 options) {
        return (GlideRequestBuilder<TranscodeType>) super.D(options);
    }

    @SuppressWarnings("unchecked")
    @Override
    public com.bumptech.glide.RequestBuilder E_2(com.bumptech.glide.request.BaseRequestOptions request) {
        return (GlideRequestBuilder<TranscodeType>) super.E_2(request);
    }

    @Override
    public com.bumptech.glide.RequestBuilder L(g2.b_2 transitionOptions) {
        // This casts to the raw type. At run time it checks the same thing as the parameterized
        // casts.
        return (GlideRequestBuilder) super.L(transitionOptions);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(File file) {
        // All three load overloads go through P instead of super.load, so File, String and any
        // other model follow one path.
        return (GlideRequestBuilder<TranscodeType>) P(file);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) P(model);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(String str) {
        return (GlideRequestBuilder<TranscodeType>) P(str);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c_5() {
        return (GlideRequestBuilder<TranscodeType>) super.c_5();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions options) {
        // This routes to super.E_2, not super.apply, so apply and E_2 behave the same on this
        // builder.
        return (GlideRequestBuilder<TranscodeType>) super.E_2(options);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This returns the c_5 copy, so clone matches c_5. No CloneNotSupportedException is raised
        // here.
        return c_5();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions decode(Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions e(q1.d_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.e(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions g(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.g(resourceId);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public com.bumptech.glide.request.BaseRequestOptions j() {
        // As in GlideRequestOptions, this sets t without calling super.j() and returns this same
        // instance.
        t = true;
        return this;
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions k() {
        return (GlideRequestBuilder<TranscodeType>) super.k();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions l() {
        return (GlideRequestBuilder<TranscodeType>) super.l();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions m() {
        return (GlideRequestBuilder<TranscodeType>) super.m();
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions override(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions u(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.u(resourceId);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions set(o1.c_2 option, Object value) {
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions y(o1.b_2 transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.y(transformation);
    }

    @Override
    public com.bumptech.glide.request.BaseRequestOptions z(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.z(flag);
    }

}

package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quavito.app.third.glide.GlideRequestBuilder;

import d2.m_2;

import k1.c_2;
import k1.h_2;

/**
 * Request manager that makes every builder and options object it hands out use the app's own Glide
 * types.
 */
public class AppRequestManager extends h_2 {
    public AppRequestManager(c_2 imageLoader, d2.h_2 lifecycle, m_2 treeNode, Context context){
        super(imageLoader, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> com.bumptech.glide.RequestBuilder<ResourceType> e(Class<ResourceType> resourceClass) {
        // Every request goes through the app's own builder type
        return new GlideRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }
    
    @Override
    public com.bumptech.glide.RequestBuilder<Drawable> n() {
        // This cast cannot fail, since e always returns a GlideRequestBuilder.
        return (GlideRequestBuilder<Drawable>) e(Drawable.class);
    }

    @Override
    public com.bumptech.glide.RequestBuilder f() {
        // Throws ClassCastException unless the superclass result is a GlideRequestBuilder.
        return (GlideRequestBuilder) super.f();
    }

    @Override
    public com.bumptech.glide.RequestBuilder o() {
        return (GlideRequestBuilder) super.o();
    }

    @Override
    public com.bumptech.glide.RequestBuilder q() {
        return (GlideRequestBuilder) super.q();
    }

    @Override
    public com.bumptech.glide.RequestBuilder<Drawable> r(String string) {
        // Loading through n keeps string requests on the app's builder type.
        return (GlideRequestBuilder<Drawable>) n().load(string);
    }

    @Override
    public void u(g2.c_2 requestOptions) {
        // Options already of the app's type pass through, so they are never wrapped twice.
        if (requestOptions instanceof com.quavito.app.third.glide.GlideRequestOptions){
            super.u(requestOptions);
        } else {
            // Wrap plain options in the app's options type before applying them
            super.u(new com.quavito.app.third.glide.GlideRequestOptions().applyOptionsTyped(requestOptions));
        }
    }
}

package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quavito.app.third.glide.GlideRequestBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Request manager that makes every builder and options object it hands out use the app's own Glide
 * types.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide imageLoader, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context){
        super(imageLoader, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> com.bumptech.glide.RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every request goes through the app's own builder type
        return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }
    
    @Override
    public com.bumptech.glide.RequestBuilder<Drawable> asDrawable() {
        // This cast cannot fail, since as always returns a GlideRequestBuilder.
        return (GlideRequestBuilder<Drawable>) as(Drawable.class);
    }

    @Override
    public com.bumptech.glide.RequestBuilder asBitmap() {
        // Throws ClassCastException unless the superclass result is a GlideRequestBuilder.
        return (GlideRequestBuilder) super.asBitmap();
    }

    @Override
    public com.bumptech.glide.RequestBuilder asGif() {
        return (GlideRequestBuilder) super.asGif();
    }

    @Override
    public com.bumptech.glide.RequestBuilder asFile() {
        return (GlideRequestBuilder) super.asFile();
    }

    @Override
    public com.bumptech.glide.RequestBuilder<Drawable> load(String string) {
        // Loading through asDrawable keeps string requests on the app's builder type.
        return (GlideRequestBuilder<Drawable>) asDrawable().load(string);
    }

    @Override
    public void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options already of the app's type pass through, so they are never wrapped twice.
        if (requestOptions instanceof com.quavito.app.third.glide.GlideRequestOptions){
            super.setRequestOptions(requestOptions);
        } else {
            // Wrap plain options in the app's options type before applying them
            super.setRequestOptions(new com.quavito.app.third.glide.GlideRequestOptions().applyOptionsTyped(requestOptions));
        }
    }
}

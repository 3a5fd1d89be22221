/*
 * Configures the app's Glide instance. It puts the two custom string loaders ahead of the built-in
 * ones, makes RGB_565 the preferred decode format for every request, and places a disk cache in an
 * image_cache folder.
 */
package com.quavito.app.third.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.nio.ByteBuffer;

@GlideModule
public class CustomGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, ByteBuffer.class, new DataUrlModelLoader.DataUrlModelLoaderFactory());
        // prepend puts each loader first, so the APK loader added last is asked before the
        // data-URI one. Their prefixes do not overlap, so either order gives the same result.
        registry.prepend(String.class, ByteBuffer.class, new ApkModelLoader.ApkModelLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions requestOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565);
        builder.setDefaultRequestOptions(requestOptions);

        // Without external storage the cache goes to the internal cache folder.
        String cacheDirPath = (context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir()) + "/image_cache";
        // 50 * 1024 * 1024 caps the disk cache at 52,428,800 bytes.
        builder.setDiskCache(new DiskLruCacheFactory(cacheDirPath, 50 * 1024 * 1024));
    }
}

package com.quavito.app.third.glide;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;

import java.nio.ByteBuffer;

import k1.e_2;

public class CustomGlideModule extends e2.a_2 {

    @Override
    public void a(Context context, k1.c_2 glide, Registry registry) {
        // Each loader accepts only its own prefixes ("data:" here; "apk:", "pkg:", "apkurl:"
        // next), and these never overlap.
        registry.g(String.class, ByteBuffer.class, new DataUrlModelLoader.DataUrlModelLoaderFactory());
        registry.g(String.class, ByteBuffer.class, new ApkModelLoader.ApkModelLoaderFactory());
    }

    @Override
    public void b(Context context, k1.d_2 builder) {
        g2.c_2 requestOptions = new g2.c_2()
                .format(DecodeFormat.PREFER_RGB_565);
        builder.m = new e_2(builder, requestOptions);

        String cacheDirPath = context.getExternalCacheDir() + "/image_cache";
        // The second argument works out to 50 * 1024 * 1024 = 52,428,800.
        builder.i = new s1.d_2(cacheDirPath, 50 * 1024 * 1024);
    }
}

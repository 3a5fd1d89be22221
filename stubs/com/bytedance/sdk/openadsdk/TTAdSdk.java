/*
 * Init always fails at once through the callback; success is never called.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point (the SDK is served by no registry): there is no ad
 * service, so init reports failure.
 */
public class TTAdSdk {
    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    /** The ad manager: hands out loaders of ads that never fill. */
    public static class TTAdManager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative();
        }
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        callback.fail(-1, "no ad service in this build");
    }
}

/*
 * Fails every splash load at once through onError.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the ad SDK's ad loader (the SDK is served by no registry): there is no ad
 * service, so every splash request ends in onError.
 */
public class TTAdNative {
    public interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);

        void onTimeout();
    }

    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMs) {
        listener.onError(-1, "no ad service in this build");
    }
}

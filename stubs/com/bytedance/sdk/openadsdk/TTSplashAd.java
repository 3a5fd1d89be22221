/*
 * Declares the splash ad's view, countdown switch and interaction callbacks.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

/**
 * Stand-in for the ad SDK's loaded splash ad (the SDK is served by no registry). The stand-in
 * loader never fills an ad, so no instance is ever handed to the app.
 */
public interface TTSplashAd {
    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setNotAllowSdkCountdown();

    void setSplashInteractionListener(AdInteractionListener listener);
}

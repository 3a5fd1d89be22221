/*
 * Handles splash-ad load callbacks from the ad SDK for SplashActivity. It either shows the ad or
 * moves on to the main screen. Errors, timeouts, a missing view or container, a finishing
 * activity, and the ad's skip and time-over events all call jumpToMain. When the ad is shown, the
 * SDK countdown is disabled and the activity runs its own: a progress bar animates to 100 over
 * 5000 ms, and a MediaLoadTask is posted after the same delay.
 */
package app.media.loader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.quavito.app.activity.SplashActivity;

public class SplashAdHandler implements TTAdNative.SplashAdListener {

    public final SplashActivity activity;

    public SplashAdHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int code, String message) {
        activity.jumpToMain();
    }

    @SuppressLint("AnimatorKeep")
    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        // A null ad returns without calling jumpToMain and without attaching an interaction
        // listener.
        if (ad == null) {
            return;
        }
        //获取SplashView
        View view = ad.getSplashView();
        if (view == null || activity.splashContainer == null
                || activity.isFinishing()) {
            activity.jumpToMain();
        } else {
            // Removes earlier children so the container holds only the ad view.
            activity.splashContainer.removeAllViews();
            //把SplashView 添加到ViewGroup中
            activity.splashContainer.addView(view);
            //设置不开启开屏广告倒计时功能
            ad.setNotAllowSdkCountdown();
            activity.skipView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofInt(activity.progressBar, "progress", 100);
            animator.setDuration(5000);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            // The delay matches the animator's 5000 ms, so the task runs as the bar fills.
            activity.handler.postDelayed(new MediaLoadTask(this), 5000);
        }

        //设置SplashView的交互监听器
        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onAdSkip() {
                activity.jumpToMain();
            }

            @Override
            public void onAdTimeOver() {
                activity.jumpToMain();
            }
        });
    }

    @Override
    public void onTimeout() {
        activity.jumpToMain();
    }
}

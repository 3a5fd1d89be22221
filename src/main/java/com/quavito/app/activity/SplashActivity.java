/*
 * Shows the splash layout drawn full screen, optionally requests a splash ad, and posts a
 * MediaLoadTask to a Handler after a delay. The delay is 300 ms, or 10000 ms when an ad is
 * requested. The ad request runs only when codeId is non-empty and PolicyGate reports the policy
 * as accepted; its results go to a SplashAdHandler. jumpToMain is the single exit to MainActivity.
 * It works with onPause and onResume through the paused and resumePending flags, so a jump asked
 * for while the screen is hidden happens on the next resume. It also runs at most once.
 */
package com.quavito.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import cn.qshareapp.android.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.quavito.app.QSApplication;
import com.quavito.app.widget.CircleProgressGadient;

import ads.AdSdkInitializer;
import ads.PolicyGate;

import app.media.loader.MediaLoadTask;
import app.media.loader.SplashAdHandler;
import app.media.loader.ViewClickListener;

import androidx.appcompat.app.AppCompatActivity;

import util.StatusBarHelper;

public class SplashActivity extends AppCompatActivity {
    /**
     * True from onPause until the next onResume; jumpToMain checks it so no activity is started
     * while the screen is hidden.
     */
    public boolean paused;
    /**
     * Set by jumpToMain when it is called while paused; onResume then calls jumpToMain again.
     */
    public boolean resumePending;
    public FrameLayout splashContainer;
    public View skipView;
    public TTAdNative adNative;
    public String codeId;
    public boolean isExpress = false; //是否请求模板广告
    public CircleProgressGadient progressBar;
    public Handler handler;
    /**
     * Set by the first jumpToMain that gets past the pause check; later calls return at once.
     */
    public boolean jumped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the two layout flags to the bits already set, so content lays out behind the status
        // bar and the other bits are kept.
        int ui = getWindow().getDecorView().getSystemUiVisibility();
        ui |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        ui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(ui);

        // Below API 26 the status bar colour is set to white with StatusBarHelper; newer versions
        // skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            StatusBarHelper.setColor(this, Color.WHITE);
        }
        setContentView(R.layout.activity_splash);
        // 300 ms when no ad is requested; the ad branch raises it to 10000 ms.
        int delay = 300;
        handler = new Handler();
        skipView = findViewById(R.id.skip_ll);
        splashContainer = findViewById(R.id.splash_container);
        //穿山甲开屏广告预加载
        codeId = "";
        // Both conditions must hold; otherwise only the delayed MediaLoadTask below is posted and
        // the skip view gets no listener.
        if (!TextUtils.isEmpty(codeId) && PolicyGate.checkPolicyAccepted() && codeId != null) {
            skipView.setOnClickListener(new ViewClickListener(SplashActivity.this));
            progressBar = findViewById(R.id.progress_bar);

            // The ad SDK must be initialised with the application before createAdNative is used;
            // the static flag avoids initialising it twice.
            if (!AdSdkInitializer.adSdkInitialized) {
                AdSdkInitializer.initAdSdk(QSApplication.instance);
            }

            adNative = TTAdSdk.getAdManager().createAdNative(this);
            Intent intent = getIntent();
            if(intent != null) {
                // A non-empty "splash_rit" extra replaces codeId, and "is_express" picks the
                // template slot; without an intent the defaults stay.
                String rit = intent.getStringExtra("splash_rit");
                if (!TextUtils.isEmpty(rit)) {
                    codeId = rit;
                }
                isExpress = intent.getBooleanExtra("is_express", false);
            }
            AdSlot adSlot = null;
            // Both slots ask for 1080x1920. The template slot passes it as an express view size in
            // floats, and the image slot passes it as an accepted image size in ints.
            if (isExpress){
                float expressViewWidth = 1080;
                float expressViewHeight = 1920;
                adSlot = new AdSlot.Builder()
                        .setCodeId(codeId)
                        .setDownloadType(1)
                        .setSplashButtonType(2)
                        .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                        .build();
            }else {
                final int width = 1080, height = 1920;
                adSlot = new AdSlot.Builder()
                        .setDownloadType(1)
                        .setSplashButtonType(2)
                        .setCodeId(codeId)
                        .setImageAcceptedSize(width, height)
                        .build();
            }
            // The third argument is the 3000 timeout passed to loadSplashAd; callbacks go to a
            // SplashAdHandler that holds this activity.
            adNative.loadSplashAd(adSlot, new SplashAdHandler(this), 3000);

            delay = 10000;
        }
        handler.postDelayed(new MediaLoadTask(this), delay);
    }

    @Override
    public void onDestroy() {
        // Drops the pending MediaLoadTask and any other posted messages, so none runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // paused is cleared first; if it were not, the retried jumpToMain would only set
        // resumePending again.
        if (resumePending) jumpToMain();
        super.onResume();
    }

    /**
     * 跳转到主页面
     */
    public final void jumpToMain() {
        // Example: jumpToMain during onPause sets resumePending and returns; the next onResume
        // clears paused and calls it again, and the jump then goes through.
        if (paused) {
            resumePending = true;
            return;
        }
        if (jumped) {
            //防止多次跳转
            return;
        }
        jumped = true;
        skipView.setVisibility(View.GONE);
        Intent intent = new Intent(this, MainActivity.class);
        // Copies the launch intent's extras and data URI, so MainActivity receives the same
        // payload this activity was started with.
        intent.putExtras(getIntent());
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Ad views are removed from the container before the activity finishes.
        splashContainer.removeAllViews();
        finish();
    }
}

/*
 * Starts the ad SDK at most once per process, guarded by a static flag, with a fixed configuration
 * and an AdInitCallback that ignores the outcome.
 */
package ads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkInitializer {

    public static boolean adSdkInitialized = false;

    public static void initAdSdk(Context context) {
        if (!adSdkInitialized) {
            TTAdConfig adConfig = new TTAdConfig.Builder().
                                        appId("YOUR_APP_ID").
                                        appName("SampleApp").
                                        titleBarTheme(0).
                                        useTextureView(true).
                                        allowShowNotify(true).
                                        debug(true).
                                        debug(false).
                                        directDownloadNetworkType(4, 3).
                                        supportMultiProcess(false).
                                        needClearTaskReset().
                                        build();
            TTAdSdk.init(context, adConfig, new AdInitCallback());
            // The flag is set as soon as init is requested, not on success, so a failed init is
            // never retried in this process.
            adSdkInitialized = true;
        }
    }
}

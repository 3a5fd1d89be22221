/*
 * Receives the ad SDK's init outcome; both success and failure are ignored.
 */
package ads;

import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdInitCallback implements TTAdSdk.InitCallback{
    @Override
    public void success() {
    }

    @Override
    public void fail(int code, String message) {
    }
}

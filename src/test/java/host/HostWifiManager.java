package host;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host setup: Robolectric gives no answer to a local-only hotspot request. Here it starts as on a
 * device: the system picks the network name and a WPA2 passphrase, hands the reservation to the
 * callback, and the AP reads as enabled until the reservation is closed. As on a device, a
 * WifiManager's stop ends only the hotspot that its own request holds (a reservation of an earlier
 * test, closed when it is garbage collected, leaves the current one alone).
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {
    public static int started;
    public static boolean apEnabled;
    private static HostWifiManager holder;

    @RealObject
    WifiManager real;

    @Implementation
    protected void startLocalOnlyHotspot(final WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        started++;
        apEnabled = true;
        holder = this;
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (4000 + started))
                .setPassphrase("lohs-pass-" + started, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        final WifiManager.LocalOnlyHotspotReservation reservation = real.new LocalOnlyHotspotReservation(config);
        new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        if (holder == this) {
            holder = null;
            apEnabled = false;
        }
    }

    @Implementation
    protected int getWifiApState() {
        return apEnabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
    }
}

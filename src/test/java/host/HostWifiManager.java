/*
 * Shadows WifiManager so that startLocalOnlyHotspot answers on a handler with either a failure or
 * a reservation. The state lives in static fields that all instances share. started counts
 * successful starts and names each network, and apEnabled backs getWifiApState. holder and
 * holderCallback record which instance and callback own the one hotspot tracked at a time.
 * stopLocalOnlyHotspot and systemStops clear that ownership.
 */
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
    /**
     * Raised only on a successful start and never reset here, so it grows across tests; with
     * started 1 the network is AndroidShare_4001 with passphrase lohs-pass-1.
     */
    public static int started;
    public static boolean apEnabled;
    /** The next request fails, as when the system cannot start the hotspot. */
    public static boolean refuseNext;
    private static HostWifiManager holder;
    private static WifiManager.LocalOnlyHotspotCallback holderCallback;

    @RealObject
    WifiManager real;

    @Implementation
    protected void startLocalOnlyHotspot(final WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        // Answers go to the given handler's looper, or to the main looper when the handler is
        // null, so callbacks run only once that looper is run.
        Handler answer = new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper());
        if (refuseNext) {
            // Cleared before the failure is posted, so only one request fails; started, apEnabled
            // and the holder stay as they were.
            refuseNext = false;
            answer.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC));
            return;
        }
        started++;
        apEnabled = true;
        // A later start replaces the holder, so a stop from an earlier instance no longer ends the
        // current hotspot.
        holder = this;
        holderCallback = callback;
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (4000 + started))
                .setPassphrase("lohs-pass-" + started, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        // The reservation is an inner class of WifiManager, so it is built on the real instance
        // behind this shadow.
        final WifiManager.LocalOnlyHotspotReservation reservation = real.new LocalOnlyHotspotReservation(config);
        answer.post(() -> callback.onStarted(reservation));
    }

    /** The system ends the hotspot it gave (another app's tethering, say) and tells its holder. */
    public static void systemStops() {
        holder = null;
        apEnabled = false;
        // Called directly on the caller's thread, not posted; it needs an earlier successful
        // start, since holderCallback is otherwise null.
        holderCallback.onStopped();
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        // Identity check against the static holder; a stop from any other instance changes
        // nothing.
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

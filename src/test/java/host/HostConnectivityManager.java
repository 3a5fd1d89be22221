/*
 * Shadows ConnectivityManager so that a Wi-Fi network request is settled against the static
 * peerNetworks table that addNetwork fills. requestNetwork decides the match at once. On a match
 * it saves WifiManager's current connection and DHCP info, then rewrites them through join. The
 * callback's answer runs later, on the main looper. unregisterNetworkCallback restores the saved
 * state only for the callback that joined, so joinedBy, previousInfo and previousDhcp tie the two
 * calls together. join is public and static, so a test can also put Wi-Fi on a network directly.
 */
package host;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host setup: a request for a Wi-Fi network (WifiNetworkSpecifier) is answered as a device
 * would. A network that a peer runs (addNetwork) with the requested name and passphrase is
 * joined: Wi-Fi reports it, DHCP gives the peer's address as gateway, and the callback hears
 * onAvailable. Any other request ends in onUnavailable. Once the app releases the request, the
 * peer's network is dropped and Wi-Fi is back on the network it was on before. Tethering is not
 * running (a local-only hotspot is no tethering), so the list of tethered interfaces is empty.
 */
@Implements(ConnectivityManager.class)
public class HostConnectivityManager extends ShadowConnectivityManager {
    /** Networks that peers run: SSID to {passphrase, gateway address}. */
    public static final Map<String, String[]> peerNetworks = new HashMap<>();
    /** The request that joined a peer's network, and Wi-Fi as it was before. */
    private ConnectivityManager.NetworkCallback joinedBy;
    /**
     * Hold WifiManager's state as read just before join overwrote it; only the latest join's state
     * is kept.
     */
    private WifiInfo previousInfo;
    private DhcpInfo previousDhcp;

    /**
     * A second call with the same SSID replaces the entry; the map is static, so every shadow
     * instance sees it.
     */
    public static void addNetwork(String ssid, String passphrase, String gateway) {
        peerNetworks.put(ssid, new String[]{passphrase, gateway});
    }

    @Implementation
    protected void requestNetwork(NetworkRequest request, final ConnectivityManager.NetworkCallback callback, int timeoutMs) {
        // The base shadow still records the request and callback, so Robolectric's own bookkeeping
        // of callbacks stays intact.
        super.requestNetwork(request, callback, timeoutMs);
        // Only requests built with a WifiNetworkSpecifier are expected here; any other specifier
        // fails this cast.
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        String ssid = specifier.ssidPatternMatcher.getPath();
        String key = specifier.wifiConfiguration.preSharedKey;
        final String[] network = peerNetworks.get(ssid);
        // Quotes are stripped before comparing, so a key of "\"secret\"" matches a stored
        // passphrase secret; an unknown SSID or a null key means not joined.
        final boolean joined = network != null && key != null && key.replace("\"", "").equals(network[0]);
        if (joined) {
            WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            joinedBy = callback;
            // Read before join changes them, so unregisterNetworkCallback can put them back.
            previousInfo = wifiManager.getConnectionInfo();
            previousDhcp = wifiManager.getDhcpInfo();
            join(ssid, network[1]);
        }
        // The answer is posted, so the app gets it after requestNetwork returns, and only once the
        // test runs the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (joined) {
                callback.onAvailable(ShadowNetwork.newInstance(100));
            } else {
                callback.onUnavailable();
            }
        });
    }

    @Implementation
    protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.unregisterNetworkCallback(callback);
        // Identity check: unregistering any other callback leaves Wi-Fi on the peer's network.
        if (callback == joinedBy) {
            joinedBy = null;
            ShadowWifiManager shadow = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
            shadow.setConnectionInfo(previousInfo);
            shadow.setDhcpInfo(previousDhcp);
        }
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        return new String[0];
    }

    /** Wi-Fi is on the network ssid and DHCP names gateway. */
    public static void join(String ssid, String gateway) {
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        ShadowWifiManager shadow = Shadow.extract(wifiManager);
        // A fresh WifiInfo; only the SSID is set, other fields keep their defaults.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(ssid);
        shadow.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        String[] bytes = gateway.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(bytes[i]);
        }
        shadow.setDhcpInfo(dhcp);
    }
}

/*
 * Selects how new TCP and UDP sockets are tied to a network. The static block sets activeFactory
 * to a Wi-Fi factory on API levels above LOLLIPOP_MR1, and to a factory that does nothing on older
 * ones. useNormalFactory and useWifiFactory switch between the two. On each bind, the Wi-Fi
 * factory looks up a Wi-Fi network through ConnectivityManager and binds the socket to it. The
 * socket stays unbound when no network is found or binding fails.
 */
package app.group;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.context.ServerManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SocketFactories {
    /**
     * activeFactory starts as wifiFactory. On API 22 and below both fields point at the same no-op
     * instance, so useWifiFactory changes nothing there.
     */
    public static SocketFactory activeFactory;
    public static SocketFactory normalFactory;
    public static SocketFactory wifiFactory;

    public interface SocketFactory {
        void bindTcp(Socket socket);

        void bindUdp(DatagramSocket datagramSocket);
    }

    /**
     * Sockets are left untouched, so they follow the system's default routing.
     */
    public static class NormalSocketFactory implements SocketFactory {
        @Override
        public void bindUdp(DatagramSocket socket) {
        }

        @Override
        public void bindTcp(Socket socket) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class WifiSocketFactory implements SocketFactory {
        public ConnectivityManager connectivityManager;

        public WifiSocketFactory() {
            try {
                // On failure the manager stays null, which makes findNetwork return null and turns
                // both bind methods into no-ops.
                this.connectivityManager = (ConnectivityManager) ServerManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                if (ServerManager.inited) {
                    LinkLog.logError("socket factory", "WifiSocketFactory init Exception:" + e);
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        public void bindUdp(DatagramSocket socket) {
            Network network = findNetwork();
            if (ServerManager.inited) {
                LinkLog.logDebug("socket factory", "bind udp Socket " + network);
            }
            if (network != null) {
                try {
                    // Network.bindSocket for a DatagramSocket exists from API 22. An IOException
                    // leaves the socket on default routing.
                    network.bindSocket(socket);
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void bindTcp(Socket socket) {
            Network network = findNetwork();
            if (ServerManager.inited) {
                LinkLog.logDebug("socket factory", "bind Socket " + network);
            }
            if (network != null) {
                try {
                    // A Socket must be bound before it connects. A failed bind is ignored and the
                    // socket keeps default routing.
                    network.bindSocket(socket);
                } catch (IOException ignored) {
                }
            }
        }

        public Network findNetwork() {
            if (this.connectivityManager == null) {
                return null;
            }
            Network[] networks = this.connectivityManager.getAllNetworks();
            // The dump of every network and its capabilities is logged only when
            // ServerManager.inited is set.
            if (ServerManager.inited) {
                LinkLog.logDebug("socket factory", "------- network start ---------");
                for (Network network : networks) {
                    LinkLog.logDebug("socket factory", "++ " + network);
                    LinkLog.logDebug("socket factory", "++ networkCapabilities " + this.connectivityManager.getNetworkCapabilities(network));
                }
                LinkLog.logDebug("socket factory", "------- network end ---------");
            }
            List<Network> wifiNetworks = new ArrayList<>();
            Network internetWifi = null;
            // A Wi-Fi network with internet access wins, and if several have it the last one seen
            // is kept. Wi-Fi networks without internet access serve as fallbacks unless they carry
            // the P2P capability, and the first of those is used.
            for (Network network : networks) {
                NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        internetWifi = network;
                    } else if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                        wifiNetworks.add(network);
                    }
                }
            }
            if (internetWifi != null) {
                return internetWifi;
            }
            if (wifiNetworks.size() > 0) {
                return wifiNetworks.get(0);
            }
            return null;
        }
    }

    public static void useNormalFactory() {
        activeFactory = normalFactory;
        if (ServerManager.inited) {
            LinkLog.logDebug("socket factory", "setNormalFactory");
        }
    }

    public static void useWifiFactory() {
        activeFactory = wifiFactory;
        if (ServerManager.inited) {
            LinkLog.logDebug("socket factory", "setWifiFactory");
        }
    }

    static {
        NormalSocketFactory normalSocketFactory = new NormalSocketFactory();
        normalFactory = normalSocketFactory;
        // SDK_INT above LOLLIPOP_MR1 means API 23 or later, where Network.bindSocket(Socket) is
        // available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            wifiFactory = new WifiSocketFactory();
        } else {
            wifiFactory = normalSocketFactory;
        }
        activeFactory = wifiFactory;
    }
}

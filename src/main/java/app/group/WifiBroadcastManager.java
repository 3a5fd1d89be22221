/*
 * Routes system broadcasts about Wi-Fi, network, Wi-Fi P2P, Bluetooth, screen-on and hotspot state
 * into six BroadcastCenters, one per event id. The receiver matches each Intent's action and
 * forwards the Intent to its center. Listeners subscribe by id through an EventSet and get sticky
 * replays on the main thread. A single shared instance is created lazily from
 * ServerManager.appContext.
 */
package app.group;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import app.context.ServerManager;
import app.network.NetworkUtils;
import app.network.WifiUtils;

import java.util.LinkedList;
import java.util.List;

public class WifiBroadcastManager {
    public Context context;
    public Handler mainHandler;
    /**
     * Actions that match none of the branches are dropped. Each center's broadcast is called
     * directly, so live listeners run on the thread that delivers onReceive.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                p2pState.broadcast(intent);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                networkState.broadcast(intent);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                wifiState.broadcast(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                bluetoothState.broadcast(intent);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenState.broadcast(intent);
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int wifiApState = intent.getIntExtra("wifi_state", WifiUtils.stateDisabled);
                if (wifiApState == WifiUtils.stateEnabled) {
                    String name = intent.getStringExtra("wifi_ap_interface_name");
                    if (name != null) {
                        NetworkUtils.preferredInterface = name;
                    } else {
                        name = intent.getStringExtra("android.net.wifi.extra.WIFI_AP_INTERFACE_NAME");
                        if (name != null) {
                            NetworkUtils.preferredInterface = name;
                        }
                    }
                }
                apState.broadcast(intent);
            }
        }
    };
    public BroadcastCenter networkState;
    public BroadcastCenter wifiState;
    public BroadcastCenter p2pState;
    public BroadcastCenter bluetoothState;
    public BroadcastCenter screenState;
    public BroadcastCenter apState;
    public boolean registered;
    public static WifiBroadcastManager instance;

    /**
     * Ordered set of event ids. A repeated add is ignored, so one set never makes register
     * subscribe to the same center twice.
     */
    public static class EventSet {
        public List<Integer> events = new LinkedList<>();

        public void add(int event) {
            // contains autoboxes the int and compares with equals, so duplicate ids are found by
            // value.
            if (!this.events.contains(event)) {
                this.events.add(event);
            }
        }
    }

    public WifiBroadcastManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Ids: 0 Wi-Fi state, 1 network state, 2 P2P connection, 3 Bluetooth, 4 screen on, 5
        // hotspot. The Bluetooth and screen centers are not sticky, so new listeners get no replay
        // of an earlier event; the other centers replay their last Intent.
        this.networkState = new BroadcastCenter(1);
        this.wifiState = new BroadcastCenter(0);
        this.p2pState = new BroadcastCenter(2);
        this.bluetoothState = new BroadcastCenter(3, false);
        this.screenState = new BroadcastCenter(4, false);
        this.apState = new BroadcastCenter(5);
    }

    /**
     * Synchronized so that two threads cannot create two instances. The instance keeps whatever
     * appContext holds at the first call.
     */
    public static synchronized WifiBroadcastManager getInstance() {
        if (instance == null) {
            instance = new WifiBroadcastManager(ServerManager.appContext);
        }
        return instance;
    }

    // Register the listener for every event in the set
    public void register(BroadcastListener listener, EventSet eventSet) {
        // Ids outside 0 to 5 are skipped without error. Every replay is posted to mainHandler.
        for (int event : eventSet.events) {
            if (event == 0) {
                this.wifiState.register(this.mainHandler, listener);
            } else if (event == 1) {
                this.networkState.register(this.mainHandler, listener);
            } else if (event == 2) {
                this.p2pState.register(this.mainHandler, listener);
            } else if (event == 3) {
                this.bluetoothState.register(this.mainHandler, listener);
            } else if (event == 4) {
                this.screenState.register(this.mainHandler, listener);
            } else if (event == 5) {
                this.apState.register(this.mainHandler, listener);
            }
        }
    }

    public void unregister(BroadcastListener listener) {
        // The listener is removed from all six centers, whatever ids it was registered with, and
        // dead references are pruned on the way.
        this.wifiState.unregisterListener(listener);
        this.networkState.unregisterListener(listener);
        this.p2pState.unregisterListener(listener);
        this.bluetoothState.unregisterListener(listener);
        this.apState.unregisterListener(listener);
        this.screenState.unregisterListener(listener);
    }
}

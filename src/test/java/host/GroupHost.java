package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.cache.DeviceCache;
import app.chat.ChatState;
import app.context.ServerManager;
import app.context.SessionInfo;
import app.context.TaskListener;
import app.device.Device;
import app.device.DeviceDefaults;
import app.group.ConnectionCommand;
import app.group.ConnectionManager;
import app.group.EventDispatcher;
import app.group.HotspotSettings;
import app.group.ProgressTask;
import app.group.SocketFactories;
import app.group.WifiBroadcastManager;
import app.network.WifiUtils;
import hotspot.HotspotService;

/**
 * Host setup for tests that need a group. setUp gives the group layer what the app's start gives
 * it (context, Wi-Fi, the foreground notification, a device id) on fresh singletons; runUntil
 * lets time pass as on a device: the main looper runs, the clock moves, and HotspotService (its
 * own process on a device) gets the commands sent to it, its System.exit ending only the service.
 * createGroup starts a group as the create screen does; FakePeer plays the other phones.
 */
public final class GroupHost {
    /**
     * Whether this thread runs HotspotService. One per JVM, kept in the system properties: each
     * Robolectric sandbox (graphics mode, ...) loads its own GroupHost, and the JVM has one
     * security manager for all of them.
     */
    private static final ThreadLocal<Boolean> inService;
    private static ServiceController<HotspotService> hotspotService;
    private static int startId;

    static {
        @SuppressWarnings("unchecked")
        ThreadLocal<Boolean> shared = (ThreadLocal<Boolean>) System.getProperties().get("host.inService");
        inService = shared != null ? shared : new ThreadLocal<>();
        if (shared == null) {
            System.getProperties().put("host.inService", inService);
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (Boolean.TRUE.equals(inService.get())) {
                    throw new SecurityException("process exit " + status);
                }
            }
        });
    }

    /** Records what the group layer tells its listeners. */
    public static class Events extends TaskListener {
        public final List<int[]> progress = new CopyOnWriteArrayList<>();
        public final List<Device> added = new CopyOnWriteArrayList<>();
        public final List<Device> removed = new CopyOnWriteArrayList<>();

        @Override
        public void onProgress(int id, int state, int reason) {
            progress.add(new int[]{id, state, reason});
        }

        @Override
        public void onAdded(Device device) {
            added.add(device);
        }

        @Override
        public void onRemoved(Device device) {
            removed.add(device);
        }

        public boolean has(int id, int state) {
            for (int[] p : progress) {
                if (p[0] == id && p[1] == state) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void setUp() throws Exception {
        stop();
        Application app = RuntimeEnvironment.getApplication();
        ServerManager.appContext = app;
        ServerManager.notification = new Notification.Builder(app, "localhost").build();
        WifiUtils.wifiManager = null;
        WifiUtils.init();
        SocketFactories.wifiFactory = new SocketFactories.WifiSocketFactory();
        SocketFactories.activeFactory = SocketFactories.wifiFactory;
        WifiBroadcastManager.instance = null;
        HotspotSettings.instance = null;
        EventDispatcher.deviceCache = new DeviceCache(4);
        DeviceDefaults.localDevice.deviceId = "app-device";
        DeviceDefaults.localDevice.address = null;
        HotspotService.hotspotRunning = false;
        HotspotService.hotspotReservation = null;
        hotspotService = null;
        HostWifiManager.apEnabled = false;
        HostWifiManager.refuseNext = false;
        setWifiDirect(false);
        HostWifiP2pManager.peerGroups.clear();
        HostWifiP2pManager.inGroup = false;
        HostConnectivityManager.peerNetworks.clear();
        start();
    }

    /** Whether this phone has Wi-Fi Direct; the group layer then starts groups as its owner. */
    public static void setWifiDirect(boolean available) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, available);
    }

    /**
     * Stops the group layer of the test and leaves a new one whose start has run: Robolectric drops
     * what background loopers still have to do when a test ends, and the app's start reuses the
     * group layer it finds, so a next test would otherwise inherit one that never started.
     */
    public static void tearDown() throws Exception {
        stop();
        start();
    }

    /** Stops the threads and sockets of the group layer and drops its singletons. */
    private static void stop() throws Exception {
        ServerManager manager = ServerManager.instance;
        if (manager != null) {
            ConnectionManager core = manager.core;
            if (core.server != null) {
                core.server.close();
            }
            for (ProgressTask connection : core.connections.items) {
                connection.close();
            }
            if (core.taskRunner != null) {
                core.taskRunner.interrupt();
            }
            core.handlerThread.quit();
            if (manager.httpServer != null && manager.httpServer.serverSocket != null) {
                manager.httpServer.serverSocket.close();
            }
        }
        ServerManager.instance = null;
        WifiBroadcastManager.instance = null;
        HotspotSettings.instance = null;
    }

    /** A new group layer, started as the app's start does, and idle (link state 1). */
    private static void start() throws Exception {
        ServerManager manager = ServerManager.getInstance();
        manager.core.setEnabled(true);
        runUntil(() -> manager.core.connState.state == 1, 10000);
    }

    /** Lets the device run until done holds, failing after timeoutMs of real time. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the group layer did not get there in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            deliverServiceCommands();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the commands sent to HotspotService as its process would. */
    public static void deliverServiceCommands() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.peekNextStartedService()) != null
                && HotspotService.class.getName().equals(intent.getComponent().getClassName())) {
            app.getNextStartedService();
            if (hotspotService == null) {
                hotspotService = Robolectric.buildService(HotspotService.class, intent).create();
            }
            inService.set(true);
            try {
                hotspotService.withIntent(intent).startCommand(0, ++startId);
            } catch (SecurityException exit) {
                // System.exit ends the service's process; the next command starts a new one.
                hotspotService.destroy();
                hotspotService = null;
            } finally {
                inService.set(false);
            }
        }
    }

    /** Sends a command as the screens do and returns its id. */
    public static int send(int type, Object extra) {
        ConnectionCommand command = new ConnectionCommand(type);
        command.extra = extra;
        ServerManager.getInstance().sendCommand(command);
        return command.id;
    }

    /**
     * Starts a group as the create screen does (command 0, mode 2) and waits until it is
     * created (state 3). Returns the group; its port is the group server's.
     */
    public static ChatState createGroup(Events events) throws InterruptedException {
        ServerManager.getInstance().addListener(events);
        SessionInfo info = new SessionInfo();
        info.mode = 2;
        int id = send(0, info);
        runUntil(() -> events.has(id, 3) || events.has(id, 0), 20000);
        return ServerManager.getInstance().core.currentGroup;
    }

    /** A fake member at address joins the app's group and waits until the app lists it. */
    public static FakePeer addMember(String address, ChatState group) throws Exception {
        FakePeer peer = new FakePeer(address).join("127.0.0.1", group.port);
        peer.group = new JSONObject(peer.receive(2).text());
        runUntil(() -> ServerManager.getInstance().findDevice(address) != null, 10000);
        return peer;
    }
}

/*
 * Drives group jobs end to end under Robolectric. GroupHost prepares and clears the environment
 * and polls until a condition holds; FakePeer acts as another phone on its own loopback address;
 * the Host* classes drive Wi-Fi, connectivity and Wi-Fi Direct state. Messages and connections
 * handed to EventDispatcher.deviceCache are collected in thread-safe lists, and events records
 * each command's progress and the devices added and removed. Connection states asserted: 2 after
 * creating a hotspot group, 3 after creating a Wi-Fi Direct group, 5 after joining one, and 1
 * after stopping.
 */
package app.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import app.cache.DeviceCache;
import app.chat.ChatState;
import app.context.ServerManager;
import app.context.TransferItem;
import app.net.IncomingConnection;
import app.device.Device;
import app.device.DeviceDefaults;
import app.network.WifiUtils;
import hotspot.HotspotService;
import host.FakePeer;
import host.GroupHost;
import host.HostConnectivityManager;
import host.HostWifiManager;
import host.HostWifiP2pManager;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Registered with ServerManager in each test; the tests poll it through has(...) and read
     * progress, added and removed from it.
     */
    GroupHost.Events events = new GroupHost.Events();
    /**
     * Copy-on-write lists, because callbacks arrive on other threads while the test thread polls
     * them.
     */
    List<String> messages = new CopyOnWriteArrayList<>();
    List<String> connected = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        GroupHost.setUp();
        // Replaces the dispatcher's cache, so messages and connections end up in the lists above.
        EventDispatcher.deviceCache = new DeviceCache(4) {
            @Override
            public void onMessage(int code, byte[] body, String from) {
                // Records a binary message as "code text from address", the form
                // carriesMessagesBetweenMembers asserts.
                messages.add(code + " " + new String(body, StandardCharsets.UTF_8) + " from " + from);
            }

            @Override
            public void onDeviceConnected(Device device, IncomingConnection connection) {
                connected.add(device.deviceId);
                // Closes the handed-over connection at once; only the device id is checked.
                connection.close();
            }

            @Override
            public void onJsonMessage(String json) {
                messages.add(json);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        GroupHost.tearDown();
    }

    @Test
    public void createsHotspotGroupWithItsServer() throws Exception {
        ChatState group = GroupHost.createGroup(events);

        assertTrue(group.owner);
        assertTrue(group.ssid.startsWith("AndroidShare_"));
        assertEquals("lohs-pass-" + HostWifiManager.started, group.password);
        assertEquals(2, ServerManager.getInstance().core.connState.state);
        // Opening a socket to the port throws if nothing accepts, so this proves the group's
        // server is listening.
        new Socket("127.0.0.1", group.port).close();
    }

    @Test
    public void createsWifiDirectGroupAsOwner() throws Exception {
        GroupHost.setWifiDirect(true);
        ChatState group = GroupHost.createGroup(events);

        assertEquals(3, ServerManager.getInstance().core.connState.state);
        assertTrue(group.ssid.startsWith("DIRECT-"));
        // As the owner, the phone reports a loopback host address.
        assertEquals("127.0.0.1", group.hostIp);
        // The passphrase is the preset that the network name's code names.
        assertEquals(group.label, group.password);
        // Decoding the network name alone gives back the group's port.
        assertEquals(group.port, HotspotCodec.decode(group.ssid).port);
    }

    @Test
    public void stopsWifiDirectGroup() throws Exception {
        GroupHost.setWifiDirect(true);
        GroupHost.createGroup(events);
        // The create command's id is read before stopping; the wait below is keyed on it rather
        // than on a new id.
        int created = ServerManager.getInstance().core.connState.pendingCommand;

        ServerManager.getInstance().stopGroup();
        GroupHost.runUntil(() -> events.has(created, 0), 20000);

        assertFalse(HostWifiP2pManager.inGroup);
        // Back to state 1 once the Wi-Fi Direct group is gone.
        assertEquals(1, ServerManager.getInstance().core.connState.state);
    }

    @Test
    public void joinsGroupAndLogsIn() throws Exception {
        FakePeer host = new FakePeer("127.0.0.2");
        // joinHotspot returns only once the join command has reported and exactly one device has
        // been added.
        joinHotspot(host, "AndroidShare_77");

        assertEquals("peer-127.0.0.2", events.added.get(0).deviceId);
        // The login the app sent carries its own device id.
        assertEquals("app-device", host.login.getString("deviceId"));
        assertEquals("127.0.0.1", DeviceDefaults.localDevice.address);
        assertEquals("127.0.0.2", ServerManager.getInstance().core.currentGroup.hostIp);
        assertEquals(1, ServerManager.getInstance().getDeviceCount());
        host.close();
    }

    /** Joins, as the scan screen hands it on, the hotspot that host runs; returns the command id. */
    private int joinHotspot(FakePeer host, String ssid) throws Exception {
        // Builds the group as a scan result would: name, password, and the port on which the
        // FakePeer listens.
        ChatState scanned = new ChatState();
        scanned.ssid = ssid;
        scanned.password = "pass-of-" + ssid;
        scanned.port = host.host();
        // Makes the network joinable, mapping its name and password to the host's address.
        HostConnectivityManager.addNetwork(scanned.ssid, scanned.password, host.address);
        // The listener is added before sending, so no event of the job is missed.
        ServerManager.getInstance().addListener(events);
        // Command 1 with a TransferItem wrapping the group starts a join; the returned id keys its
        // events.
        int id = GroupHost.send(1, new TransferItem(scanned, true));
        GroupHost.runUntil(() -> events.has(id, 5) && events.added.size() == 1, 20000);
        return id;
    }

    @Test
    public void joinsWifiDirectGroup() throws Exception {
        GroupHost.setWifiDirect(true);
        FakePeer host = new FakePeer("127.0.0.2");
        ChatState scanned = new ChatState();
        scanned.ssid = "DIRECT-ab-QuaviTo";
        scanned.password = "qsgroup03";
        scanned.port = host.host();
        // Registers a Wi-Fi Direct group with this name and passphrase at the host's address.
        HostWifiP2pManager.addGroup(scanned.ssid, scanned.password, "127.0.0.2");
        ServerManager.getInstance().addListener(events);
        TransferItem item = new TransferItem(scanned, true);
        // Set to 1 here, as in the Wi-Fi Direct part of joinFailsWhenGroupNetworkIsNotThere; the
        // hotspot joins leave it unset.
        item.status = 1;

        int id = GroupHost.send(1, item);
        GroupHost.runUntil(() -> events.has(id, 5) && events.added.size() == 1, 20000);

        assertEquals(5, ServerManager.getInstance().core.connState.state);
        assertEquals("127.0.0.2", ServerManager.getInstance().core.currentGroup.hostIp);
        host.close();
    }

    @Test
    public void findsHostPortByUdp() throws Exception {
        FakePeer host = new FakePeer("127.0.0.2");
        ChatState scanned = new ChatState();
        scanned.ssid = "AndroidShare_78";
        scanned.password = "pass-of-78";
        // The port is only handed to discovery; scanned.port stays unset.
        int port = host.host();
        // The phone is already on the group's network; the host answers discovery with its port.
        HostConnectivityManager.join(scanned.ssid, "127.0.0.2");
        UdpServer discovery = new UdpServer(port, scanned.ssid);
        discovery.open();
        ServerManager.getInstance().addListener(events);

        int id = GroupHost.send(1, new TransferItem(scanned, true));
        GroupHost.runUntil(() -> events.has(id, 5) && events.added.size() == 1, 20000);

        // The scanned group named no port: the connection used the one discovery found.
        assertEquals(1, ServerManager.getInstance().getDeviceCount());
        // Stops the discovery loop. Closing the socket makes any blocked receive throw, so the
        // server stops waiting.
        discovery.running = false;
        discovery.socket.close();
        host.close();
    }

    @Test
    public void carriesMessagesBetweenMembers() throws Exception {
        ChatState group = GroupHost.createGroup(events);
        // Each member is a FakePeer at its own address, connected to the group.
        FakePeer a = GroupHost.addMember("127.0.0.2", group);
        FakePeer b = GroupHost.addMember("127.0.0.3", group);

        // The two frames with no target stay with the host: -1 reaches onMessage, and -2, JSON
        // text, reaches onJsonMessage, as the expected list shows. The third frame names b's
        // address and is forwarded.
        a.send(3, -1, "offer".getBytes(StandardCharsets.UTF_8), null);
        a.send(3, -2, "{\"to\":1}".getBytes(StandardCharsets.UTF_8), null);
        a.send(3, -3, "relayed".getBytes(StandardCharsets.UTF_8), "127.0.0.3");
        // Waits for the two local messages; the relayed frame is not counted there.
        GroupHost.runUntil(() -> messages.size() == 2, 10000);
        FakePeer.Frame relayed = b.receive(3);
        // The host can also send to a member directly by its address.
        ServerManager.getInstance().sendData(-4, "direct".getBytes(StandardCharsets.UTF_8), "127.0.0.3");
        FakePeer.Frame direct = b.receive(3);

        assertEquals("[-1 offer from 127.0.0.2, {\"to\":1}]", messages.toString());
        assertEquals(-3, relayed.code);
        assertEquals("relayed", relayed.text());
        // A relayed frame keeps the sender's address, not the host's.
        assertEquals("127.0.0.2", relayed.address());
        assertEquals(-4, direct.code);
        assertEquals("direct", direct.text());
        a.close();
        b.close();
    }

    @Test
    public void dataServerHandsPeerConnectionsToTransferLayer() throws Exception {
        // The data server is started before the group exists; the group's member list then carries
        // its port.
        ServerManager.getInstance().startServer();
        ChatState group = GroupHost.createGroup(events);
        FakePeer a = GroupHost.addMember("127.0.0.2", group);
        // The host's entry in the member list tells its data server's port.
        int dataPort = new JSONObject(a.group.getJSONArray("Users").getString(0)).getInt("port");

        Socket socket = new Socket();
        socket.bind(new InetSocketAddress("127.0.0.2", 0));
        socket.connect(new InetSocketAddress("127.0.0.1", dataPort));
        GroupHost.runUntil(() -> connected.size() == 1, 10000);

        assertEquals("peer-127.0.0.2", connected.get(0));
        socket.close();
        a.close();
    }

    @Test
    public void membersLeaveAndHostStops() throws Exception {
        ChatState group = GroupHost.createGroup(events);
        int created = ServerManager.getInstance().core.connState.pendingCommand;
        FakePeer a = GroupHost.addMember("127.0.0.2", group);
        FakePeer b = GroupHost.addMember("127.0.0.3", group);

        // A code 4 frame carrying a's own address removes a: the count drops to 1, and b receives
        // a code 4 frame with that address.
        a.send(4, 0, "127.0.0.2".getBytes(StandardCharsets.UTF_8), null);
        GroupHost.runUntil(() -> ServerManager.getInstance().getDeviceCount() == 1, 10000);
        assertEquals("127.0.0.2", b.receive(4).text());

        ServerManager.getInstance().stopGroup();
        GroupHost.runUntil(() -> events.has(created, 0), 20000);
        // After the stop, both members have been removed, the hotspot and the access point are
        // off, and the state is back to 1.
        b.awaitEnd();
        assertTrue(events.has(created, 1));
        assertEquals(0, ServerManager.getInstance().getDeviceCount());
        assertEquals(2, events.removed.size());
        assertFalse(HotspotService.hotspotRunning);
        assertFalse(HostWifiManager.apEnabled);
        assertEquals(1, ServerManager.getInstance().core.connState.state);
        a.close();
        b.close();
    }

    @Test
    public void memberLeavesGroupAndReturnsToItsWifi() throws Exception {
        // Puts the phone on a home network first, so that leaving can be checked against it.
        HostConnectivityManager.join("HomeWifi", "127.0.0.9");
        String home = WifiUtils.getSsid();
        FakePeer host = new FakePeer("127.0.0.2");
        int id = joinHotspot(host, "AndroidShare_80");

        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // One network callback is registered while the phone is in the group, and none after
        // leaving.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        ServerManager.getInstance().stopGroup();
        GroupHost.runUntil(() -> events.has(id, 0), 20000);

        host.awaitEnd();
        assertEquals(1, events.removed.size());
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        // After leaving, the phone is back on the network it was on before joining.
        assertEquals(home, WifiUtils.getSsid());
        host.close();
    }

    @Test
    public void lostMemberIsRemovedAndOthersTold() throws Exception {
        ChatState group = GroupHost.createGroup(events);
        FakePeer a = GroupHost.addMember("127.0.0.2", group);
        FakePeer b = GroupHost.addMember("127.0.0.3", group);
        // a connection offered again stays listed once
        ConnectionManager core = ServerManager.getInstance().core;
        // Offers a's existing connection again as message 2007. The wait below lets the handler
        // drain that message before a is closed.
        core.postMessage(2007, core.connections.findByAddress("127.0.0.2"));
        GroupHost.runUntil(() -> !core.handler.hasMessages(2007), 10000);

        // Closing a's side without a leave frame makes the host detect the loss itself.
        a.close();
        GroupHost.runUntil(() -> ServerManager.getInstance().getDeviceCount() == 1
                && !events.removed.isEmpty(), 10000);

        // b learns of the loss through a code 6 frame carrying a's address.
        assertEquals("127.0.0.2", b.receive(6).text());
        assertEquals("peer-127.0.0.2", events.removed.get(0).deviceId);
        // Only b's connection is left, so offering a's connection twice did not leave a second
        // entry.
        assertEquals(1, core.connections.items.size());
        b.close();
    }

    @Test
    public void joinFailsWhenGroupNetworkIsNotThere() throws Exception {
        ChatState scanned = new ChatState();
        scanned.ssid = "AndroidShare_79";
        scanned.password = "pass-of-79";
        ServerManager.getInstance().addListener(events);

        int id = GroupHost.send(1, new TransferItem(scanned, true));
        // No network was registered under this name, so the join ends without a device.
        GroupHost.runUntil(() -> events.has(id, 0), 20000);

        // The last progress entry for the command is {id, 0, 8}; the Wi-Fi Direct attempt below
        // ends with 9, so the third value tells the two failures apart.
        assertArrayEquals(new int[]{id, 0, 8}, events.progress.get(events.progress.size() - 1));
        // The pending command is cleared once the join has failed.
        assertEquals(0, ServerManager.getPendingCommand());

        // over Wi-Fi Direct, a group whose name is not a Wi-Fi Direct one cannot be there either
        GroupHost.setWifiDirect(true);
        TransferItem direct = new TransferItem(scanned, true);
        direct.status = 1;
        int directId = GroupHost.send(1, direct);
        GroupHost.runUntil(() -> events.has(directId, 0), 20000);
        assertArrayEquals(new int[]{directId, 0, 9}, events.progress.get(events.progress.size() - 1));
    }

    @Test
    public void stopsWhenHotspotFails() throws Exception {
        GroupHost.createGroup(events);
        int created = ServerManager.getInstance().core.connState.pendingCommand;

        // Sends the platform's hotspot state broadcast with WIFI_AP_STATE_FAILED.
        Intent failed = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
        failed.putExtra("wifi_state", WifiManager.WIFI_AP_STATE_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(failed);
        GroupHost.runUntil(() -> events.has(created, 0), 20000);

        // The failure ends the create command with a third value of 3.
        assertArrayEquals(new int[]{created, 0, 3}, events.progress.get(events.progress.size() - 1));
    }

    @Test
    public void resetLeavesGroupAndForgetsSavedState() throws Exception {
        GroupHost.createGroup(events);
        int created = ServerManager.getInstance().core.connState.pendingCommand;

        // Command 5 with no item resets the group.
        GroupHost.send(5, null);
        GroupHost.runUntil(() -> events.has(created, 0), 20000);

        // The reset also drops the saved HotspotSettings instance.
        assertNull(HotspotSettings.instance);
        assertEquals(1, ServerManager.getInstance().core.connState.state);
        assertFalse(HostWifiManager.apEnabled);
    }
}

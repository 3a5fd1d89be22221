/*
 * Tests the group screens against a host-side group simulation that GroupHost sets up before each
 * test and tears down after it. A created group shows a QR code, and the scanner decodes it back
 * to the same SSID and password; the host screen then finishes with RESULT_OK once a member joins.
 * Joining starts the scanner for a result, passes that result back to ConnectActivity, and expects
 * the group's host address. Further tests cover a refused camera, and a failed start with its
 * retry button and its hotspot prompt. Waiting goes through GroupHost.runUntil with a condition
 * and a limit.
 */
package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.chat.ChatState;
import app.context.ServerManager;
import app.dialog.AppDialog;
import app.group.HotspotCodec;
import app.hotspot.StateHolder;
import app.mime.QrCodeGenerator;
import common.BitOps;
import host.FakePeer;
import host.GroupHost;
import host.HostWifiP2pManager;
import lifecycle.ExecutorHub;

/** Jobs 4 and 5: creating a group on screen (its QR code) and joining one by scanning a code. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    /**
     * The application context, used both to build intents and to look up the location service.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GroupHost.setUp();
        ExecutorHub.instance = null;
        // Location, nearby Wi-Fi devices and camera are granted, and location is switched on, so
        // the screens go straight to their work instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CAMERA);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        GroupHost.tearDown();
    }

    /** Shows the QR code to the scan screen as a camera would and returns what it hands back. */
    static Intent scan(Activity scanner, android.graphics.Bitmap code) throws Exception {
        // A frame is fed only once the view's spotEnabled flag is set.
        GroupHost.runUntil(() -> ((ScanQRActivity) scanner).mQRCodeView.spotEnabled, 5000);
        ((ScanQRActivity) scanner).mQRCodeView.onPreviewFrame(code);
        // A decoded code must finish the scanner at once; its result intent is what the caller
        // would receive.
        assertTrue(scanner.isFinishing());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void createdGroupShowsItsCodeAndReturnsWhenAMemberJoins() throws Exception {
        StartHostActivity host = Robolectric.buildActivity(StartHostActivity.class, new Intent(context, StartHostActivity.class)).setup().get();
        // The code image becomes visible only once the group is up, which is why this wait has the
        // longer limit of 20000.
        GroupHost.runUntil(() -> host.qrImage.getVisibility() == View.VISIBLE, 20000);
        // Read after the code is shown, so it is the group that the code describes.
        ChatState group = ServerManager.getInstance().core.currentGroup;

        ScanQRActivity scanner = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        // Feeds the host screen's own displayed bitmap, so encoding and decoding are checked end
        // to end. The decoded group comes back under "ap_res".
        ChatState scanned = scan(scanner, ((BitmapDrawable) host.qrImage.getDrawable()).getBitmap()).getParcelableExtra("ap_res");
        assertEquals(group.ssid, scanned.ssid);
        assertEquals(group.password, scanned.password);

        // The member's connection is closed at once; the join alone is expected to finish the host
        // screen.
        GroupHost.addMember("127.0.0.2", group).close();
        GroupHost.runUntil(host::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(group.ssid, shadowOf(host).getResultIntent().<ChatState>getParcelableExtra("grp").ssid);
    }

    @Test
    public void joinScansTheCodeAndJoinsTheGroup() throws Exception {
        // Wi-Fi Direct is on, and a group is registered under the offered SSID and password with
        // the peer's address, so the join can find it.
        GroupHost.setWifiDirect(true);
        FakePeer peer = new FakePeer("127.0.0.2");
        ChatState offered = new ChatState();
        // The SSID is built with HotspotCodec from the peer's host, 0 and 3; the password is entry
        // 3 of NAMES, the same index.
        offered.ssid = "DIRECT-" + HotspotCodec.encode(peer.host(), 0, 3);
        offered.password = HotspotCodec.NAMES[3];
        HostWifiP2pManager.addGroup(offered.ssid, offered.password, "127.0.0.2");
        Intent intent = new Intent(context, ConnectActivity.class).putExtra("scanFirst", true);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        // scanFirst makes the screen start the scanner for a result right away, with request code
        // 22137.
        ShadowActivity.IntentForResult toScan = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(22137, toScan.requestCode);

        ScanQRActivity scanner = Robolectric.buildActivity(ScanQRActivity.class, toScan.intent).setup().get();
        // This code is generated directly from the offered group, not taken from a host screen.
        Intent scanned = scan(scanner, QrCodeGenerator.createQrCode(BitOps.encodeGroup(offered), 400, 400, null));
        // Delivers the scan result to ConnectActivity the way the system would on return.
        shadowOf(connect).receiveResult(toScan.intent, Activity.RESULT_OK, scanned);
        GroupHost.runUntil(connect::isFinishing, 20000);

        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        assertEquals("127.0.0.2", shadowOf(connect).getResultIntent().<ChatState>getParcelableExtra("grp").hostIp);
        peer.close();
    }

    /** Refused the camera, the scanner closes instead of asking again at its next start. */
    @Test
    public void scannerClosesWhenTheCameraIsRefused() throws Exception {
        // Camera is denied before the scanner starts, so its start must ask through
        // PermissionsActivity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanQRActivity> controller = Robolectric.buildActivity(ScanQRActivity.class).setup();
        ScanQRActivity scanner = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowActivity.IntentForResult ask = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());

        // The screen is paused and stopped as if covered by the permission screen, and the refusal
        // arrives before restart, as it does on a device.
        controller.pause().stop();
        shadowOf(scanner).receiveResult(ask.intent, Activity.RESULT_CANCELED, new Intent());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertTrue(scanner.isFinishing());
        // After the refusal the scanner finishes and starts no second request.
        assertNull(shadowOf(scanner).getNextStartedActivityForResult());
    }

    @Test
    public void failedStartOffersRetryAndTheManualHotspotPromptCanGiveUp() throws Exception {
        StartHostActivity host = Robolectric.buildActivity(StartHostActivity.class, new Intent(context, StartHostActivity.class)).setup().get();
        int first = host.sessionId;
        // A progress report of 0, 0 for the current session is expected to show the retry layout.
        host.statusListener.onProgress(first, 0, 0);
        assertEquals(View.VISIBLE, host.retryLayout.getVisibility());
        host.retryLayout.performClick();
        assertEquals(View.GONE, host.retryLayout.getVisibility());
        // A retry starts a new session, so reports for the old id no longer match the screen.
        assertNotEquals(first, host.sessionId);

        // The start waits on the user to turn the hotspot on; cancelling the prompt gives it up.
        StateHolder waiting = new StateHolder();
        // Keying the pending event to the current session makes onStatus treat it as this start
        // waiting for the hotspot and show the prompt.
        waiting.sessionKey = host.sessionId;
        ServerManager.getInstance().core.pendingEvent = waiting;
        host.statusListener.onStatus(host.sessionId);
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog prompt = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn on the hotspot", prompt.titleView.getText().toString());
        prompt.negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling marks the waiting state ready, so the start stops waiting on the user.
        assertTrue(waiting.ready);
    }
}

/*
 * Robolectric tests of HotspotService against the HostWifiManager shadow. Each test starts or
 * stops the service and waits for broadcasts on q_hotspot_svc_action, which the receiver
 * registered in setUp collects in results. Expected names and passphrases are built from
 * HostWifiManager.started, because that counter is static and keeps growing from test to test.
 * GroupHost.setUp and tearDown frame every test.
 */
package hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.ServerManager;
import host.GroupHost;
import host.HostWifiManager;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceTest {
    /**
     * A copy-on-write list, so the runUntil conditions can read its size while the receiver
     * appends to it.
     */
    List<Intent> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        GroupHost.setUp();
        // Registered on the application afresh for each test.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("q_hotspot_svc_action"));
    }

    @After
    public void tearDown() throws Exception {
        GroupHost.tearDown();
    }

    @Test
    public void startsLocalHotspotReportsItAndStops() throws Exception {
        HotspotService.startHotspotService();
        GroupHost.runUntil(() -> results.size() == 1, 5000);
        // After the first successful start in the run, started is 1 and the SSID is
        // AndroidShare_4001; reading the counter keeps this true after other tests have started
        // hotspots.
        assertEquals("AndroidShare_" + (4000 + HostWifiManager.started), results.get(0).getStringExtra("q_hotspot_ssid"));
        assertEquals("lohs-pass-" + HostWifiManager.started, results.get(0).getStringExtra("q_hotspot_pwd"));

        HotspotService.stopHotspotService();
        // apEnabled clears only when the WifiManager that holds the hotspot stops it, so this wait
        // also checks that the service stops through that instance.
        GroupHost.runUntil(() -> !HostWifiManager.apEnabled, 5000);
        assertFalse(HotspotService.hotspotRunning);
        assertNull(HotspotService.hotspotReservation);
    }

    /** A hotspot the system refused or ended is not running: the next start asks for a new one. */
    @Test
    public void startsAgainAfterTheSystemRefusesOrEndsTheHotspot() throws Exception {
        // The refusal is one-shot: only this start fails, and started does not change.
        HostWifiManager.refuseNext = true;
        HotspotService.startHotspotService();
        GroupHost.runUntil(() -> results.size() == 1, 5000);
        // The failure arrives as a broadcast with q_hotspot_error 3.
        assertEquals(3, results.get(0).getIntExtra("q_hotspot_error", 0));

        // After a refusal a new start makes a fresh request, which raises started.
        HotspotService.startHotspotService();
        GroupHost.runUntil(() -> results.size() == 2, 5000);
        assertEquals("lohs-pass-" + HostWifiManager.started, results.get(1).getStringExtra("q_hotspot_pwd"));

        // systemStops calls onStopped on this thread; the service reports it with the same error
        // as the refusal and drops its reservation.
        HostWifiManager.systemStops();
        GroupHost.runUntil(() -> results.size() == 3, 5000);
        assertEquals(3, results.get(2).getIntExtra("q_hotspot_error", 0));
        assertNull(HotspotService.hotspotReservation);
        // A start after a system stop asks for a new hotspot; the new passphrase follows the
        // raised counter.
        HotspotService.startHotspotService();
        GroupHost.runUntil(() -> results.size() == 4, 5000);
        assertEquals("lohs-pass-" + HostWifiManager.started, results.get(3).getStringExtra("q_hotspot_pwd"));
    }

    @Test
    public void withoutNotificationReportsError() throws Exception {
        // With no notification, the test expects error 12 and an AP that never reads as enabled.
        ServerManager.notification = null;
        HotspotService.startHotspotService();
        GroupHost.runUntil(() -> results.size() == 1, 5000);
        assertEquals(12, results.get(0).getIntExtra("q_hotspot_error", 0));
        assertFalse(HostWifiManager.apEnabled);
    }
}

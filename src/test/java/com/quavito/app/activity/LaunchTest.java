/*
 * Covers the chain from FirstActivity through SplashActivity to MainActivity and the home page's
 * buttons, the first-run policy dialog, storage folders that wait for storage permission, and
 * leaving with back. Before each test, the shared singletons and static counters are reset so that
 * each test starts as a fresh process would. Tests meant to skip the consent store PREF_POL and
 * PREF_PFLAG as true first; with an empty store, MainActivity shows the policy dialog.
 */
package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import com.quavito.app.QSApplication;

import app.context.ServerManager;
import app.device.DeviceDefaults;
import app.media.StorageDirs;
import app.mime.AppPreferences;
import app.mime.PermissionRequest;
import app.resource.FileSelectFragment;
import app.resource.MainFragment;
import cn.qshareapp.android.R;
import dialog.PolicyDialog;
import lifecycle.ExecutorHub;

/** Jobs 1 and 2: the launch from the launcher to the home page, and the first-run consent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Taken from a fresh AppPreferences instance in each test, so what the test writes here is
     * what the app reads.
     */
    SharedPreferences preferences;

    @Before
    public void setUp() {
        // Nulling the singletons makes each test build them again instead of inheriting another
        // test's state in the same process.
        AppPreferences.instance = null;
        preferences = AppPreferences.getInstance().preferences;
        QSApplication.deviceIdInitialized = false;
        QSApplication.createdActivities = 0;
        ExecutorHub.instance = null;
        // A null device id lets the consent test check that accepting the policy sets one.
        DeviceDefaults.localDevice.deviceId = null;
    }

    @Test
    public void launcherReachesTheHomePageThroughTheSplash() {
        preferences.edit().putBoolean("PREF_POL", true).putBoolean("PREF_PFLAG", true).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        // FirstActivity hands off to the splash and finishes, so it does not stay behind in the
        // back stack.
        Intent toSplash = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        assertTrue(first.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        // The splash moves on only after a delay: nothing starts at once, and MainActivity starts
        // after 300 ms of looper time.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).isVisible());
        main.findViewById(R.id.history_btn).performClick();
        assertEquals(TransferHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Storage is granted before the receive click, so that click goes straight to
        // ConnectActivity rather than to a permission screen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.receive_btn).performClick();
        ShadowActivity.IntentForResult receive = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), receive.intent.getComponent().getClassName());
        // Receive and create use request codes 30464 and 30465, and receive opens ConnectActivity
        // with scanFirst set.
        assertEquals(30464, receive.requestCode);
        assertTrue(receive.intent.getBooleanExtra("scanFirst", false));
        main.findViewById(R.id.create_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StartHostActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(30465, create.requestCode);

        main.findViewById(R.id.send_btn).performClick();
        // The fragment swap for send goes through the looper, so the looper is idled before
        // checking which fragment shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG).isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).isHidden());
    }

    @Test
    public void acceptingThePolicyStoresItSetsTheDeviceIdAndAsksForStorage() {
        // Nothing is stored in the preferences, so the policy dialog shows on this start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PolicyDialog dialog = (PolicyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.positiveButton.performClick();

        assertFalse(dialog.isShowing());
        assertTrue(preferences.getBoolean("PREF_POL", false));
        assertFalse(TextUtils.isEmpty(DeviceDefaults.localDevice.deviceId));
        // Accepting leads straight to a PermissionsActivity request with code 1893, whose first
        // item has type 7.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(1893, ask.requestCode);
        PermissionRequest.PermissionItem item = ask.intent.<PermissionRequest.PermissionItem>getParcelableArrayListExtra("items").get(0);
        assertEquals(7, item.type);

        // A second MainActivity after acceptance must show no dialog, so the count of shown
        // dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningThePolicyLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PolicyDialog) ShadowDialog.getLatestDialog()).negativeButton.performClick();

        assertTrue(main.isFinishing());
        assertFalse(preferences.getBoolean("PREF_POL", false));
    }

    @Test
    public void storageFoldersWaitUntilStorageIsAllowed() {
        preferences.edit().putBoolean("PREF_POL", true).putBoolean("PREF_PFLAG", true).commit();
        // Cleared so the check below sees only what this MainActivity start does.
        StorageDirs.initialized = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Storage is not granted yet, so the folders are not set up.
        assertFalse(StorageDirs.initialized);

        ArrayList<PermissionRequest.PermissionItem> items = new ArrayList<>();
        items.add(new PermissionRequest.PermissionItem(7, "Storage keeps received files.", true));
        PermissionsActivity ask = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class).putParcelableArrayListExtra("items", items)).setup().get();
        shadowOf(ask.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stands for the system's answer: request code 1000 with grant result 0
        // (PERMISSION_GRANTED). The looper idle then lets the screen finish and the folders be set
        // up.
        ask.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(ask.isFinishing());
        assertTrue(StorageDirs.initialized);
    }

    @Test
    public void backOnTheHomePageLeavesTheApp() {
        preferences.edit().putBoolean("PREF_POL", true).putBoolean("PREF_PFLAG", true).commit();
        // The app's start registers its tracker of started screens once per process; this test's
        // app gets its own, as a fresh process would.
        ServerManager.activityTracker = new ServerManager.ActivityTracker();
        // Registered on this test's application, so the tracker sees MainActivity's lifecycle.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ServerManager.activityTracker);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With the tracker seeing only this one screen, back on the home page is expected to
        // finish it.
        main.onBackPressed();

        assertTrue(main.isFinishing());
    }
}

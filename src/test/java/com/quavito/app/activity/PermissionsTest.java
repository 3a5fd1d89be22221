/*
 * Exercises PermissionsActivity, which takes a list of PermissionItem under "items" and asks for
 * them. On a refusal it shows an AppDialog with the item's text; the positive button opens app
 * settings and the negative button ends with RESULT_CANCELED. Returning from settings with the
 * permission granted ends with RESULT_OK. GroupPermissionActivity is tested through its static
 * checkOrRequestPermissions, which returns false and starts the screen for a result until location
 * is granted, and through its path to location settings when location is off.
 */
package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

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

import app.dialog.AppDialog;
import app.mime.PermissionRequest;

/** Job 3: asking for permissions, explaining a refusal, and the group's own checks. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Location is on for every test; the one test that needs it off switches it off itself.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @Test
    public void refusedPermissionIsExplainedAndSettingsAreOffered() {
        ArrayList<PermissionRequest.PermissionItem> items = new ArrayList<>();
        // Type 6 leads to a camera request, as the next assertion checks.
        items.add(new PermissionRequest.PermissionItem(6, "The camera scans codes.", false));
        Intent intent = new Intent(context, PermissionsActivity.class).putParcelableArrayListExtra("items", items);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The system's denial is fed in directly, with request code 1000.
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals("The camera scans codes.", dialog.messageView.getText().toString());
        // The positive button opens this app's details page in settings.
        dialog.positiveButton.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Settings return RESULT_CANCELED, as they do on a device; the outcome follows the
        // permission now granted, not that code.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancellingTheExplanationGivesUp() {
        ArrayList<PermissionRequest.PermissionItem> items = new ArrayList<>();
        items.add(new PermissionRequest.PermissionItem(7, "Storage keeps received files.", true));
        Intent intent = new Intent(context, PermissionsActivity.class).putParcelableArrayListExtra("items", items);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        ((AppDialog) ShadowDialog.getLatestDialog()).negativeButton.performClick();

        // Cancelling the explanation finishes the screen with RESULT_CANCELED instead of asking
        // again.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void groupPermissionAsksForLocationThenLetsTheGroupGoOn() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns false while location is not granted, and the call itself starts the check screen
        // with the given request code.
        assertFalse(GroupPermissionActivity.checkOrRequestPermissions(caller, 22136, 1));
        ShadowActivity.IntentForResult check = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(22136, check.requestCode);

        GroupPermissionActivity activity = Robolectric.buildActivity(GroupPermissionActivity.class, check.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Grants everything that was asked for and reports 0 (granted) for two permissions.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0, 0});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Once the permissions are granted, the same check passes.
        assertTrue(GroupPermissionActivity.checkOrRequestPermissions(caller, 22136, 1));
    }

    @Test
    public void groupPermissionSendsToTheLocationSettingsWhenLocationIsOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Mode 2, with permissions granted but location off, makes the screen show a dialog whose
        // positive button leads to location settings.
        Intent intent = new Intent(context, GroupPermissionActivity.class).putExtra("mode", 2);
        GroupPermissionActivity activity = Robolectric.buildActivity(GroupPermissionActivity.class, intent).setup().get();

        ((AppDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Coming back with location on gives RESULT_OK, even though settings returned
        // RESULT_CANCELED.
        activity.onActivityResult(GroupPermissionActivity.REQUEST_SETTINGS, Activity.RESULT_CANCELED, null);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

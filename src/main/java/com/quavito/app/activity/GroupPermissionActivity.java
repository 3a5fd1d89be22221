/*
 * The static checks decide whether this activity is needed at all. Once started, next() re-runs
 * the same checks after every permission answer and every return from settings, so the missing
 * pieces are handled one at a time. The fields asked, hotspotConfirmed and leaving carry state
 * between these passes: asked sends a second refusal to the app settings page, hotspotConfirmed
 * keeps the hotspot warning from repeating, and leaving tells the dismiss listener that a trip to
 * settings, not a cancel, closed the dialog.
 */
package com.quavito.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AppDialog;
import app.media.loader.DismissOnClickListener;
import app.media.loader.PermissionOkListener;
import app.network.WifiUtils;
import cn.qshareapp.android.R;

/**
 * Gets the phone ready to create (mode 2) or join (mode 1) a group: the location permission (and
 * from Android 13 the nearby Wi-Fi devices one), the location service, and for joining from
 * Android 10 on, Wi-Fi, which the app can no longer turn on itself. Each missing piece is asked
 * for in turn; when all are there the activity returns RESULT_OK. Before creating, a phone whose
 * own hotspot is on is told that the group replaces it.
 */
public class GroupPermissionActivity extends Activity {
    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult does not check it
     * and always calls next().
     */
    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Request code for settings screens; only results carrying this code make onActivityResult
     * call next().
     */
    public static final int REQUEST_SETTINGS = 2;

    /**
     * 1 to join, 2 to create. It is read from the "mode" extra, which defaults to 1 when absent.
     */
    public int mode;
    /**
     * Set once the system prompt has been shown; after that, permissions that are still missing
     * lead to the app settings dialog instead of a second prompt.
     */
    public boolean asked;
    /**
     * Set when the hotspot warning is shown, so the pass after the user presses OK can reach
     * RESULT_OK instead of warning again.
     */
    public boolean hotspotConfirmed;
    /**
     * True while a settings screen is being opened, so the dismiss listener installed in show()
     * does not treat the dialog closing as a cancel.
     */
    public boolean leaving;

    /**
     * True when everything is ready; otherwise opens this activity for requestCode and returns
     * false, the answer coming back to the caller's onActivityResult.
     */
    public static boolean checkOrRequestPermissions(Activity activity, int requestCode, int mode) {
        // Uses the same checks as next(), in the same order. A create request with the hotspot on
        // is never reported ready here, because only the activity can ask the user about replacing
        // the hotspot.
        if (missingPermissions(activity).isEmpty() && locationEnabled(activity) && wifiReady(activity, mode)
                && !(mode == 2 && WifiUtils.isWifiApEnabled())) {
            return true;
        }
        // The mode travels as an extra, so onCreate re-runs only the checks that apply to it.
        Intent intent = new Intent(activity, GroupPermissionActivity.class);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, requestCode);
        return false;
    }

    /**
     * Returns the runtime permissions not yet granted, in request order; an empty list means
     * nothing is missing. Fine location is always checked, and NEARBY_WIFI_DEVICES only from API
     * 33.
     */
    public static List<String> missingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean locationEnabled(Context context) {
        // LocationManager.isLocationEnabled exists only from P, so on older versions the location
        // service counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as enabled, so it never blocks the flow.
        return manager == null || manager.isLocationEnabled();
    }

    public static boolean wifiReady(Context context, int mode) {
        // Creating never waits on Wi-Fi, and joining below Q is always ready.
        if (mode != 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means mode 1, joining.
        mode = getIntent().getIntExtra("mode", 1);
        next();
    }

    /** Asks for the first missing piece, or returns RESULT_OK when nothing is missing. */
    public final void next() {
        // Only the first failing check is handled on each pass: permissions, then the location
        // service, then Wi-Fi, then the hotspot. For example, joining on Android 13 with location
        // granted but nearby devices denied: the first pass requests only NEARBY_WIFI_DEVICES. If
        // it is still denied, asked is already true, so the next pass shows the app settings
        // dialog.
        List<String> missing = missingPermissions(this);
        if (!missing.isEmpty()) {
            if (!asked) {
                asked = true;
                // Only the permissions still missing are requested. The answer arrives in
                // onRequestPermissionsResult, which calls next() again.
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            } else {
                showSettingsDialog(R.string.group_permission_location,
                        PermissionsActivity.createAppSettingsIntent(this));
            }
        } else if (!locationEnabled(this)) {
            showSettingsDialog(R.string.group_permission_gps,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (!wifiReady(this, mode)) {
            showSettingsDialog(R.string.group_permission_wifi, new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (mode == 2 && !hotspotConfirmed && WifiUtils.isWifiApEnabled()) {
            // Marked before the dialog is shown, so the next pass skips this branch and falls
            // through to RESULT_OK.
            hotspotConfirmed = true;
            AppDialog.Builder builder = new AppDialog.Builder(this);
            builder.setMessage(R.string.group_permission_hotspot);
            builder.setPositiveButton(R.string.dialog_ok, new PermissionOkListener(this));
            builder.setNegativeButton(R.string.dialog_cancel, new DismissOnClickListener(this));
            show(builder);
        } else {
            // The caller's onActivityResult receives RESULT_OK along with an empty Intent as data.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Settings are opened with startActivityForResult, so the return arrives in onActivityResult
     * with REQUEST_SETTINGS and next() checks again.
     */
    public final void showSettingsDialog(int message, final Intent settings) {
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.permission_go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Set before dismiss(): the dismiss listener checks this flag, and without it,
                // leaving for settings would cancel and finish the activity.
                leaving = true;
                d.dismiss();
                startActivityForResult(settings, REQUEST_SETTINGS);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DismissOnClickListener(this));
        show(builder);
    }

    /** A dialog closed without an answer that goes on gives up: the caller gets RESULT_CANCELED. */
    public final void show(AppDialog.Builder builder) {
        // Reset for every dialog, so an earlier trip to settings does not stop a later dialog from
        // counting as a cancel.
        leaving = false;
        // Cancelable, so closing it with back is possible; that close reaches the dismiss listener
        // with leaving false and gives RESULT_CANCELED.
        builder.params.cancelable = true;
        builder.params.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The isFinishing check avoids setting a result and finishing a second time while
                // the activity is already closing.
                if (!leaving && !isFinishing()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks again whatever was granted; on a refusal, asked is now set, so next() moves on to
        // the settings dialog.
        next();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only returns from settings screens re-run the checks; results for other request codes
        // are ignored.
        if (requestCode == REQUEST_SETTINGS) {
            next();
        }
    }
}

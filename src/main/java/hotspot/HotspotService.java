/*
 * Runs a local-only Wi-Fi hotspot inside a service driven by start commands carrying a flag: 0
 * starts the hotspot, and 1 stops it and ends the process. State lives in the static fields
 * hotspotRunning and hotspotReservation, which the static helpers, the service and its
 * HotspotCallback share. Results leave through broadcastHotspotState, which sends the SSID and key
 * on success or an error code otherwise.
 */
package hotspot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import app.context.ServerManager;
import util.AppInfo;

@SuppressLint("Override")
@TargetApi(Build.VERSION_CODES.O)
public class HotspotService extends Service {

    public static boolean hotspotRunning = false;
    public WifiManager wifiManager;
    public static WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    /**
     * Both helpers use startForegroundService only when the device and the app's target are both
     * at least O; the start intent then carries the shared notification, which onStartCommand
     * needs for startForeground.
     */
    public static void startHotspotService() {
        Intent intent = new Intent(ServerManager.appContext, HotspotService.class);
        intent.putExtra("flag", 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || AppInfo.getTargetSdkVersion() < Build.VERSION_CODES.O) {
            ServerManager.appContext.startService(intent);
        } else {
            intent.putExtra("noti_id", -1);
            intent.putExtra("noti", ServerManager.notification);
            ServerManager.appContext.startForegroundService(intent);
        }
    }

    public static void stopHotspotService() {
        Intent intent = new Intent(ServerManager.appContext, HotspotService.class);
        intent.putExtra("flag", 1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || AppInfo.getTargetSdkVersion() < Build.VERSION_CODES.O) 
            ServerManager.appContext.startService(intent);
        else 
            ServerManager.appContext.startForegroundService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = intent.getIntExtra("flag", -1);
        if (command == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            // When there is no application info the app is treated as targeting O, so the
            // foreground path is taken.
            int targetSdkVersion = Build.VERSION_CODES.O;
            if (applicationInfo != null) 
                targetSdkVersion = applicationInfo.targetSdkVersion;
            
            if (targetSdkVersion >= Build.VERSION_CODES.O) {
                int notificationId = intent.getIntExtra("noti_id", 1);
                Notification notification = intent.getParcelableExtra("noti");
                // Without a notification there is nothing to pass to startForeground, so the
                // service reports error 12, stops and exits the process.
                if (notification == null) {
                    broadcastHotspotState(null,  12);
                    stopSelf();
                    System.exit(0);
                    return START_NOT_STICKY;
                }

                startForeground(notificationId, notification);
            }
        }

        if (command == 0) {
            // A repeated start while the hotspot is running or its request is pending is ignored.
            if (hotspotRunning == true)
                return START_NOT_STICKY;
            
            hotspotRunning = true;

            // A leftover reservation is closed before a new one is requested.
            if (hotspotReservation != null) {
                hotspotReservation.close();
                hotspotReservation = null;
            }

            try {
                wifiManager.startLocalOnlyHotspot(new HotspotCallback(), null);
            } catch (Exception e) {
                // Any exception from the request reports error 3, the same code as onStopped and
                // onFailed, and a later start may try again.
                hotspotRunning = false;
                broadcastHotspotState(null, 3);
            }
        } else if (command == 1) {
            hotspotRunning = false;
            if (hotspotReservation != null) {
                hotspotReservation.close();
                hotspotReservation = null;
            }

            stopSelf();
            System.exit(0);
        }  else if (!hotspotRunning) {
            stopSelf();
            System.exit(0);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            // If a stop cleared the flag while the request was pending, the new reservation is
            // closed at once instead of being kept.
            if (hotspotRunning == false) 
                reservation.close();
            else {
                // Kept in the static field so a later stop command can close it.
                hotspotReservation = reservation;
                broadcastHotspotState(reservation, 0);
            }
        }

        @Override
        public void onStopped() {
            // The system ended the hotspot: its reservation is spent.
            hotspotRunning = false;
            hotspotReservation = null;
            broadcastHotspotState(null, 3);
        }

        @Override
        public void onFailed(int reason) {
            // A failed request leaves no reservation, so only the flag is cleared and error 3 is
            // broadcast, which lets a later start try again.
            hotspotRunning = false;
            broadcastHotspotState(null, 3);
        }
    }

    /**
     * Broadcasts the hotspot state.
     *
     * @param reservation Hotspot reservation
     * @param errorState when reservation is null, this contains the error state
     */
    public final void broadcastHotspotState(WifiManager.LocalOnlyHotspotReservation reservation, int errorState) {
        Intent hotspotInfoIntent = new Intent("q_hotspot_svc_action");
        // setPackage limits delivery to receivers inside this app.
        hotspotInfoIntent.setPackage(getPackageName());
        if (reservation == null) 
            hotspotInfoIntent.putExtra("q_hotspot_error", errorState);
        else {
            // On success the SSID and pre-shared key come from the reservation's configuration,
            // and no error extra is added.
            hotspotInfoIntent.putExtra("q_hotspot_ssid", reservation.getWifiConfiguration().SSID);
            hotspotInfoIntent.putExtra("q_hotspot_pwd", reservation.getWifiConfiguration().preSharedKey);
        }
        sendBroadcast(hotspotInfoIntent);
    }
}

/*
 * Sets up the app process. onCreate finds the main process by comparing the process declared for
 * the launcher activity with the name read from /proc, and only in that process fills shared
 * statics: contexts, executors, logging, the notification, storage folders and transfer
 * formatters. It also starts the server once and registers activity callbacks there. Those
 * callbacks keep two process-wide counters that launch screens read. initDeviceId fills
 * DeviceDefaults.localDevice.deviceId once per process and needs ServerManager.appContext set
 * first; onCreate calls it only when the PREF_POL preference is true.
 */
package com.quavito.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import cn.qshareapp.android.R;

import app.util.StringUtils;

import app.mime.AppPreferences;

import app.context.ServerManager;

import app.group.EventDispatcher;

import app.group.LinkLog;

import app.media.ContextHolder;

import app.media.StorageDirs;

import app.network.NetworkUtils;

import app.network.WifiUtils;

import app.transfer.core.TransferManager;

import ads.PolicyGate;

import app.format.FormatHelper;

import com.bumptech.glide.Glide;

import app.cache.DeviceCache;

import app.device.DeviceDefaults;

import app.system.SystemProperties;

import lifecycle.ExecutorHub;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QSApplication extends Application
		implements Application.ActivityLifecycleCallbacks {
	public static QSApplication instance;
	/**
	 * Each counter goes up on create or resume and down on destroy or pause for every activity
	 * once onCreate registers this object, so each reads as a live count; both stay zero in any
	 * other process.
	 */
	public static int resumedActivities, createdActivities;
	public static int targetSdkVersion;

	/**
	 * Takes the id from the first source that yields one: a stored DEVICE_ID preference, then a
	 * Wi-Fi MAC (from WifiInfo, NetworkUtils.readMacAddress, or the interface named by the
	 * wifi.interface property), then the Android ID, then a random UUID. A newly built id is
	 * persisted, so later processes take the first branch.
	 */
	public static void initDeviceId() {
		if (deviceIdInitialized) return;
		// The flag is set before any work, so a second call returns at once even if this one
		// throws.
		deviceIdInitialized = true;
		String id = "";
		AppPreferences config = AppPreferences.getInstance();
		if (config.preferences != null) id = config.preferences.getString("DEVICE_ID", "");
		if (id.length() == 0) {
			String mac = null;
			try {
				WifiInfo wifiInfo = WifiUtils.wifiManager.getConnectionInfo();
				String candidate = null;
				if (wifiInfo != null) candidate = wifiInfo.getMacAddress();
				// A MAC from the connection info is rejected when it is empty or equals this fixed
				// value, and the next source is tried.
				if (!TextUtils.isEmpty(candidate) && !"02:00:00:00:00:00".equals(candidate)) {
					mac = candidate;
				} else if (!TextUtils.isEmpty(candidate = NetworkUtils.readMacAddress())) {
					mac = candidate;
				} else {
					String ifName = SystemProperties.get("wifi.interface");
					// With no property value, the scan matches the interface whose display name is
					// wlan0.
					if (TextUtils.isEmpty(ifName)) ifName = "wlan0";
					try {
						Enumeration<NetworkInterface> netIF = NetworkInterface.getNetworkInterfaces();
						while (netIF.hasMoreElements()) {
							// A failure on one interface skips only that interface; the scan goes
							// on with the rest.
							try {
								NetworkInterface eachNetIF = netIF.nextElement();
								if (ifName.equals(eachNetIF.getDisplayName())) {
									String address = NetworkUtils.formatMacAddress(eachNetIF.getHardwareAddress());
									if (!TextUtils.isEmpty(address)) {
										mac = address;
										break;
									}
								}
							} catch (Exception e) {
							}
						}
					} catch (SocketException e) {
					}
				}
			} catch (Exception e) {
				// fall back to the Android id below
			}
			// A found MAC becomes the id with an m_ prefix, an Android ID gets a_, and a UUID is
			// stored unprefixed, so the prefix shows which source produced the id.
			if (!TextUtils.isEmpty(mac)) {
				id = StringUtils.withPrefix("m_", mac);
			} else {
				// This branch runs outside the try block, so ServerManager.appContext must already
				// be set.
				ContentResolver cr = ServerManager.appContext.getContentResolver();
				String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

				// This fixed Android ID value is rejected just like an empty one, which leads to a
				// random UUID.
				if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId))
					id = StringUtils.withPrefix("a_", androidId);
				else
					id = UUID.randomUUID().toString();
			}
			// Without an editor the id still reaches localDevice but is not saved, so the next
			// process builds it again.
			if (config.editor != null) {
				config.editor.putString("DEVICE_ID", id);
				config.editor.apply();
			}
		}
		DeviceDefaults.localDevice.deviceId = id;
	}
	public static boolean deviceIdInitialized;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		++createdActivities;
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		++resumedActivities;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		--resumedActivities;
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		--createdActivities;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		targetSdkVersion = getApplicationInfo().targetSdkVersion;

		String processName = null;
		PackageManager packageManager = getPackageManager();
		// The process declared for the package's MAIN activity is taken as the main process name;
		// when none resolves, or it is system:ui, the package name is used instead.
		ResolveInfo info = packageManager.resolveActivity(new Intent("android.intent.action.MAIN").setPackage(getPackageName()), PackageManager.GET_RESOLVED_FILTER);
		if (info != null && info.activityInfo != null) {
			processName = info.activityInfo.processName;
		}
		if (processName == null || processName.length() == 0) {
			processName = getPackageName();
		} else {
			if (processName.equals("system:ui")) {
				processName = getPackageName();
			}
		}

		// /proc/<pid>/cmdline holds this process's name followed by a NUL byte; the read loop
		// stops at that byte or at end of file (-1), since neither is greater than zero.
		java.io.File procStatsFile = new java.io.File("/proc/" + android.os.Process.myPid() + "/cmdline");
		java.io.BufferedReader bufferedReader = null;
		String procName;

		try {
			bufferedReader = new java.io.BufferedReader(new java.io.FileReader(procStatsFile));
			StringBuilder sb = new StringBuilder();
			int i;

			try {
				while ((i = bufferedReader.read()) > 0) {
					sb.append((char) i);
				}
				procName = sb.toString();
			} catch (java.io.IOException e) {
				procName = "";
			}
		} catch (java.io.IOException e) {
			// Any read failure leaves an empty name, which never equals the non-empty processName,
			// so all setup below is skipped.
			procName = "";
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Initialize only in the main process
		if (processName.equals(procName)) {
			ExecutorHub.getInstance();
			// appContext must be set before initDeviceId further down, which reads it for the
			// Android ID fallback.
			ServerManager.appContext = getApplicationContext();

			WifiUtils.init();

			// Debuggable builds switch on LinkLog file logging, reusing its single-thread executor
			// when one already exists.
			boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			ServerManager.inited = debug;
			LinkLog.FileLogWriter logWriter = LinkLog.writer;
			if (debug) {
				if (logWriter.executor == null) logWriter.executor = Executors.newSingleThreadExecutor();
				logWriter.enabled = true;
			}

			// The channel and the prebuilt notification are only created on API 26 and up, where a
			// notification needs a channel id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = "localhost";
				NotificationChannel channel = new NotificationChannel(channelId
						, channelId, NotificationManager.IMPORTANCE_DEFAULT);
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.createNotificationChannel(channel);
				Notification.Builder builder = new Notification.Builder(this, channelId)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle("QuaviTo")
						.setContentText("Transfer service is running");
				ServerManager.notification = builder.build();
			}

			// The tracker is registered at most once per process; a ClassCastException from
			// registration is swallowed.
			if (ServerManager.activityTracker == null) {
				ServerManager.ActivityTracker tracker;
				ServerManager.activityTracker = tracker = new ServerManager.ActivityTracker();
				try {
					registerActivityLifecycleCallbacks(tracker);
				} catch (ClassCastException e) {
				}
			}

			// Received files go to public folders: rootDir under Downloads with app, file and
			// other subfolders, and separate folders under Music, Movies and Pictures. Thumbnails
			// go under the app-specific external files directory.
			StorageDirs.rootDir =
					new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuaviTo");
			StorageDirs.appsDir = new java.io.File(StorageDirs.rootDir, "app");
			StorageDirs.musicDir =
					new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "QuaviToMusic");
			StorageDirs.videoDir =
					new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "QuaviToVideo");
			StorageDirs.imageDir =
					new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QuaviToPhoto");
			StorageDirs.otherDir = new java.io.File(StorageDirs.rootDir, "file");
			StorageDirs.tempDir = new java.io.File(StorageDirs.rootDir, "other");
			StorageDirs.thumbsDir = new java.io.File(
					instance.getExternalFilesDir(null), ".cache");
			instance.getFilesDir();
			// The list of public directories is filled only when both the target SDK and the
			// running device are API 30 or newer.
			if(targetSdkVersion >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				List<String> allowedPaths = StorageDirs.allowedPaths;

				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MOVIES).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_AUDIOBOOKS).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_ALARMS).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PODCASTS).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath());
				allowedPaths.add(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_RINGTONES).getAbsolutePath());
			}

			StorageDirs.folderFormatter = new ContextHolder();

			TransferManager.appContext = instance;
			TransferManager.executor = Executors.newSingleThreadExecutor();
			// TransferManager gets the same formatter instance that StorageDirs holds, so both
			// format folders the same way.
			TransferManager.folderFormatter = StorageDirs.folderFormatter;
			TransferManager.formatter = new FormatHelper();
			ServerManager.getInstance().core.setEnabled(true);

			TransferManager manager = TransferManager.getInstance();
			// The lock and the started flag make the server start only once, even if this block is
			// reached again. The device cache reuses the manager's callback when one is set, else
			// a new DeviceCache is made.
			synchronized (manager) {
				if (!manager.started) {
					manager.started = true;

					ServerManager.getInstance().startServer();
					if (manager.callback == null) {
						EventDispatcher.deviceCache = new DeviceCache(4);
					} else {
						EventDispatcher.deviceCache = manager.callback;
					}
				}
			}

			// Registered after the server start, so the created and resumed counters only begin
			// counting from this point.
			registerActivityLifecycleCallbacks(this);

			SharedPreferences preferences = AppPreferences.getInstance().preferences;
			// The device id is built only once PREF_POL is stored as true; a missing preference
			// store counts as false.
			if (preferences != null && preferences.getBoolean("PREF_POL", false)) {
				initDeviceId();
			}
			PolicyGate.checkPolicyAccepted();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Objects.requireNonNull(Glide.get(this));
	}

	@Override
	public void onTerminate() {
		// The shared executor stops taking new tasks before the activity callbacks are removed.
		ExecutorService executor = ExecutorHub.getInstance().executor;
		if (executor != null) executor.shutdown();
		super.onTerminate();
		unregisterActivityLifecycleCallbacks(this);
	}
}

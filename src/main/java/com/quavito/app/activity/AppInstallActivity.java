/*
 * Installs an APK whose path comes in the launching intent. A plain APK is handed to the system
 * installer and the screen closes at once. A split install runs ApkInstallTask on the shared
 * executor behind a cancelable dialog. Installer outcomes arrive as install.action broadcasts,
 * which installReceiver turns into a follow-up system screen, a quiet finish or a failure toast;
 * the receiver is registered in onCreate and removed in onDestroy.
 */
package com.quavito.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.qshareapp.android.R;

import com.quavito.app.QSApplication;

import util.StatusBarHelper;
import app.mime.UriHelper;

import app.media.loader.ApkInstallTask;
import app.media.loader.DismissFinishListener;

import app.dialog.AppDialog;

import lifecycle.ExecutorHub;

import java.io.File;
import java.util.concurrent.ExecutorService;

@SuppressLint("NewApi")
public class AppInstallActivity extends Activity {
	public static final int DEFAULT_MODE = 0;
	/**
	 * Any status other than pending-user-action or success, including a missing extra read as
	 * -999, ends with a failure toast and finish.
	 */
	public BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("install.action".equals(intent.getAction())) {
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
				if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					try {
						final Intent systemIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						// A confirmation intent that resolves into this app's own package is
						// refused and handled as a failure rather than started.
						ComponentName target = systemIntent.resolveActivity(getPackageManager());
						if (target != null && getPackageName().equals(target.getPackageName())) {
							Toast.makeText(QSApplication.instance, R.string.install_fail, Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						// URI grant flags are cleared so that launching this intent passes no URI
						// permissions along.
						systemIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
								| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
						systemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(systemIntent);
					} catch (Exception e) {
						Toast.makeText(QSApplication.instance, R.string.install_fail, Toast.LENGTH_SHORT).show();
						finish();
					}
				} else if (status == PackageInstaller.STATUS_SUCCESS) {
					finish();
				} else {
					Toast.makeText(QSApplication.instance, R.string.install_fail, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};

	/**
	 * Sends an install.action limited to this package and carrying STATUS_FAILURE, so an open
	 * AppInstallActivity shows the failure toast and closes.
	 */
	public static void broadcastInstall(String path) {
		final Intent intent = new Intent("install.action");
		intent.setPackage(QSApplication.instance.getPackageName());
		intent.putExtra("pkgPath", path);
		intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		QSApplication.instance.sendBroadcast(intent);
	}

	public String apkPath;
	/**
	 * Returns true only when the package is installed with a versionCode of at least expectVC. For
	 * example, installed 12 against expected 10 gives true, against 13 gives false, and an unknown
	 * package gives false.
	 */
	public static boolean isPackageInstalled(String packagename, int expectVC) {
		PackageManager pm = QSApplication.instance.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packagename, 0);
			if (pi != null && pi.versionCode >= expectVC) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public static Intent newIntent(String path ,boolean isSplit) {
		Intent intent = new Intent(QSApplication.instance, AppInstallActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("split", isSplit);
		// NEW_TASK is added because the intent is built on the application context rather than on
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	public boolean splitInstall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			StatusBarHelper.setSystemBarStyle(this, null, -1, true);
		}

		// The receiver is registered before any install starts, so no status broadcast is missed;
		// on API 33 and up it is not exported.
		IntentFilter filter = new IntentFilter("install.action");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(installReceiver, filter);
		}
		Intent intent = getIntent();
		if (intent != null) {
			apkPath = intent.getStringExtra("path");
			splitInstall = intent.getBooleanExtra("split", false);
			boolean isInstall = false;
			if (splitInstall) {
				ExecutorService executor = ExecutorHub.getInstance().executor;
				executor.execute(new ApkInstallTask(this, apkPath));
			} else {
				// The plain path closes right after the hand-off: a failure to start the installer
				// is only logged, and isInstall is still set so the screen finishes.
				try {
					Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					UriHelper.grantReadUri(install);
					install.setDataAndType(UriHelper.toUri(new File(apkPath)), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch ( Exception e) {
					Log.e("install", "install:", e);
				}
				isInstall = true;
			}
			if (isInstall) {
				finish();
			} else {
				// Only the split path reaches here. The dialog stays until a status broadcast
				// finishes the screen or the user dismisses it, and the dismiss listener is given
				// this activity.
				AppDialog installDialog = new AppDialog(this);
				installDialog.messageView.setText(R.string.installing);
				installDialog.setCancelable(true);
				installDialog.setOnDismissListener(new DismissFinishListener(this));
				installDialog.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(installReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}

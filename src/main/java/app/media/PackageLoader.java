/*
 * Keeps the app-package group current. While the results observable is active, system broadcasts
 * for a package being added, removed or replaced, and the in-app app-read permission broadcast,
 * each queue a new MediaLoadTask on the shared executor. The constructor completes the package
 * filter before the observable is created. onActive loads and then registers both receivers, and
 * onInactive unregisters both.
 */
package app.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.media.loader.MediaLoadTask;
import lifecycle.ExecutorHub;
import lifecycle.Observable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PackageLoader extends BaseComponent {
	public final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};
	public final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};
	public final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);

	public PackageLoader(final Application application) {
		super(application);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package data URI, and without this scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
		results = new Observable<MediaGroup>() {
			@Override
			public void onActive() {
				reload();
				// System package broadcasts go through the Application context; the in-app signal
				// goes through LocalBroadcastManager.
				application.registerReceiver(packageReceiver, packageFilter);
				LocalBroadcastManager.getInstance(application).registerReceiver(storageReceiver, new IntentFilter("app-read.permission.action"));
			}

			@Override
			public void onInactive() {
				application.unregisterReceiver(packageReceiver);
				LocalBroadcastManager.getInstance(application).unregisterReceiver(storageReceiver);
			}
		};
	}

	/**
	 * Each call queues a separate task, so several package events in a row each cause a load.
	 */
	public void reload() {
		ExecutorHub.getInstance().executor.execute(new MediaLoadTask(this));
	}
}

/*
 * Keeps the image media group current. While the results observable is active, changes to the
 * external images MediaStore table and the in-app storage-read permission broadcast each queue a
 * new MediaLoadTask for this loader on the shared executor. onActive loads first and then
 * registers both listeners, and onInactive removes them, so nothing listens while no one observes
 * the results.
 */
package app.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import app.media.loader.MediaLoadTask;
import lifecycle.ExecutorHub;
import lifecycle.Observable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ImageLoader extends BaseComponent {

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, where onChange is
	 * then delivered.
	 */
	public final ContentObserver imageObserver = new ContentObserver(new
			Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			reload();
		}
	};
	public final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	public ImageLoader(final Application application) {
		super(application);
		this.application = application;
		results = new Observable<MediaGroup>() {
			@Override
			public void onActive() {
				reload();
				// notifyForDescendants is true, so changes to individual image rows also trigger a
				// reload.
				application.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
				LocalBroadcastManager.getInstance(application).registerReceiver(storageReceiver, new IntentFilter("storage-read.permission.action"));
			}

			@Override
			public void onInactive() {
				application.getContentResolver().unregisterContentObserver(imageObserver);
				LocalBroadcastManager.getInstance(application).unregisterReceiver(storageReceiver);
			}
		};
	}

	/**
	 * Each call queues a separate task, and bursts of changes are not merged.
	 */
	public void reload() {
		ExecutorHub.getInstance().executor.execute(new MediaLoadTask(this));
	}
}

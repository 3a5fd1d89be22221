/*
 * Keeps the video media group current. While the results observable is active, changes to the
 * external video MediaStore table and the in-app storage-read permission broadcast each queue a
 * new MediaLoadTask on the shared executor. onActive loads once before registering both listeners,
 * and onInactive unregisters them, so the listeners are tied to having an active observer.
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

public class VideoLoader extends BaseComponent {
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the loader; onChange
	 * runs there.
	 */
	public final ContentObserver videoObserver = new ContentObserver(new Handler()) {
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

	public VideoLoader(final Application application) {
		super(application);
		results = new Observable<MediaGroup>() {
			@Override
			public void onActive() {
				reload();
				// notifyForDescendants is true, so edits to individual video rows also trigger a
				// reload.
				application.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
				LocalBroadcastManager.getInstance(application).registerReceiver(storageReceiver, new IntentFilter("storage-read.permission.action"));
			}

			@Override
			public void onInactive() {
				application.getContentResolver().unregisterContentObserver(videoObserver);
				LocalBroadcastManager.getInstance(application).unregisterReceiver(storageReceiver);
			}
		};
	}

	/**
	 * Each call queues its own task; repeated changes are not collapsed into one load.
	 */
	public void reload() {
		ExecutorHub.getInstance().executor.execute(new MediaLoadTask(this));
	}
}

/*
 * Keeps the audio media group current. While the results observable is active, a change to the
 * external audio MediaStore table or the in-app storage-read permission broadcast queues a fresh
 * load on the shared executor. onActive loads once and then registers both listeners, and
 * onInactive unregisters them, so the listeners exist only between those two calls. The loading
 * itself happens in MediaLoadTask, which is handed this loader.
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

public class AudioLoader extends BaseComponent {

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this loader, so
	 * onChange runs there.
	 */
	public final ContentObserver audioObserver = new ContentObserver(new Handler()) {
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

	public AudioLoader(final Application application) {
		super(application);
		results = new Observable<MediaGroup>() {
			@Override
			public void onActive() {
				reload();
				// notifyForDescendants is true, so changes to individual rows under the audio
				// table also trigger a reload.
				application.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
				LocalBroadcastManager.getInstance(application).registerReceiver(storageReceiver, new IntentFilter("storage-read.permission.action"));
			}

			@Override
			public void onInactive() {
				application.getContentResolver().unregisterContentObserver(audioObserver);
				LocalBroadcastManager.getInstance(application).unregisterReceiver(storageReceiver);
			}
		};
	}

	/**
	 * Each call queues its own task, and calls made in quick succession are not merged.
	 */
	public void reload() {
		ExecutorHub.getInstance().executor.execute(new MediaLoadTask(this));
	}
}

/*
 * Loads the listing for the source string and keeps it current with watchers chosen per source.
 * Activating the observable calls reload. Each reload queues a MediaLoadTask and replaces the
 * watchers. For "disk:" it registers a system receiver for media mount, unmount, removal and
 * eject. For an absolute path it registers a FileObserver on that directory plus the storage-read
 * local broadcast. "inbox:" gets no watcher. Deactivation tears everything down under the same
 * lock, and any other source still loads but gets no watcher.
 */
package app.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.FileObserver;

import com.quavito.app.QSApplication;

import app.media.loader.MediaLoadTask;
import java.io.File;
import lifecycle.ExecutorHub;
import lifecycle.Observable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DirectoryLoader extends BaseComponent {
	public DirectoryObserver fileObserver;
	public StorageReceiver mountReceiver;
	public StorageReceiver mediaReceiver;

	/**
	 * Starts as "disk:". Reload reads it each time to pick watchers, so assigning it changes
	 * nothing until the next reload.
	 */
	public String source = "disk:";

	public DirectoryLoader(final Application application) {
		super(application);
		results = new Observable<MediaGroup>() {
			@Override
			public void onActive() {
				reload();
			}

			@Override
			public void onInactive() {
				// Takes the same monitor as reload and the observer callback, so teardown cannot
				// interleave with registration.
				synchronized (DirectoryLoader.this) {
					if (fileObserver != null) {
						fileObserver.stopWatching();
						fileObserver = null;
					}
					if (mountReceiver != null) {
						// unregisterReceiver throws if the receiver is not registered; the
						// exception is swallowed and the field is cleared anyway.
						try {
							QSApplication.instance.unregisterReceiver(mountReceiver);
						} catch (Exception e) {

						}
						mountReceiver = null;
					}
					if (mediaReceiver != null) {
						LocalBroadcastManager.getInstance(QSApplication.instance).unregisterReceiver(mediaReceiver);
						mediaReceiver = null;
					}
				}
			}
		};
	}

	/**
	 * Queues a load, then tears down every previous watcher before registering ones for the
	 * current source. At most one of each is ever active: the observer's thread and the main
	 * thread change them only under this loader's lock.
	 */
	@Override
	public synchronized void reload() {
		// The load is queued before the watchers change, so it runs for every source, "inbox:"
		// included.
		ExecutorHub.getInstance().executor.execute(new MediaLoadTask(this));
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
		if (mountReceiver != null) {
			try {
				QSApplication.instance.unregisterReceiver(mountReceiver);
			} catch (Exception e) {

			}
			mountReceiver = null;
		}
		if (mediaReceiver != null) {
			LocalBroadcastManager.getInstance(QSApplication.instance).unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		if ("inbox:".equals(source)) {
			return;
		} else if ("disk:".equals(source)) {
			mountReceiver = new StorageReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file data URI, and a filter without this scheme would match
			// none of them.
			filter.addDataScheme("file");
			QSApplication.instance.registerReceiver(mountReceiver, filter);
		} else if (source.startsWith(File.separator)) {
			fileObserver = new DirectoryObserver(source);
			fileObserver.startWatching();
			mediaReceiver = new StorageReceiver();
			LocalBroadcastManager.getInstance(QSApplication.instance).registerReceiver(mediaReceiver, new IntentFilter("storage-read.permission.action"));
		}
	}

	public class DirectoryObserver extends FileObserver {

		public DirectoryObserver(String path) {
			// FileObserver watches only this directory, not its subdirectories, for entries
			// created, deleted or moved in.
			super(path, FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
		}

		@Override
		public void onEvent(int event, String path) {
			switch (event) {
				case FileObserver.MOVED_TO:
				case FileObserver.CREATE:
				case FileObserver.DELETE:
				// the same events reported for a directory carry the 0x40000000 flag
				case 0x40000000 | FileObserver.MOVED_TO:
				case 0x40000000 | FileObserver.CREATE:
				case 0x40000000 | FileObserver.DELETE:
					// An event that arrives after this observer was replaced or stopped loads nothing.
					synchronized (DirectoryLoader.this) {
						// reload synchronizes on this same lock, and Java monitors are reentrant,
						// so this nested call does not block.
						if (fileObserver == this)
							reload();
					}
					break;
			}
		}
	}

	/**
	 * One class serves both the mount receiver and the local storage-read receiver; either
	 * broadcast simply reloads.
	 */
	public class StorageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	}
}

/*
 * Holds the app's storage directories as static fields and creates them in the background.
 * createDirsAsync acts once per process: it sets initialized before submitting the task, so later
 * calls return at once, including those from the mount receiver. The directory fields must be
 * assigned before the first call, or the task fails on a null File.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.transfer.core.NameFormatter;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import lifecycle.ExecutorHub;

public class StorageDirs {
	public static File rootDir;
	public static File imageDir;
	public static File videoDir;
	public static File appsDir;
	public static File musicDir;
	public static File otherDir;
	public static File thumbsDir;
	public static File tempDir;

	public static NameFormatter folderFormatter;
	public static boolean initialized;
	public static final List<String> allowedPaths = new LinkedList<>();

	public static BroadcastReceiver mountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			createDirsAsync();
		}
	};

	public static void ensureDir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
	}

	public static void createDirsAsync() {
		if (initialized)
			return;
		initialized = true;
		// The folders are created on the shared executor, so they may not exist yet when
		// createDirsAsync returns.
		ExecutorHub.getInstance().executor.submit(new Runnable() {
			@Override
			public void run() {
				ensureDir(rootDir);
				ensureDir(imageDir);
				ensureDir(appsDir);
				ensureDir(musicDir);
				ensureDir(videoDir);
				ensureDir(otherDir);
				ensureDir(thumbsDir);
				ensureDir(tempDir);
			}
		});
	}
}

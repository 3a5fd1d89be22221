/*
 * Lists mounted storage volumes as MountedVolume entries and makes sure one of them is primary.
 * Before Android N it reads the volume list, state, path, description and primary flag through
 * reflection helpers. From N on it uses getStorageVolumes, taking the path from getDirectory above
 * Q and through reflection otherwise. Only volumes that are mounted and have a non-null path are
 * kept. If none of them is primary, an unlabeled primary entry for the external storage directory
 * is inserted at index 0.
 */
package app.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.quavito.app.QSApplication;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumes {
	public static List<MountedVolume> getVolumes() {
		StorageManager sm = (StorageManager) QSApplication.instance.getSystemService(Context.STORAGE_SERVICE);
		List<MountedVolume> volumes = new ArrayList<>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			try {
				// An IllegalAccessException or InvocationTargetException ends the whole loop.
				// Volumes gathered so far are kept, and the primary fallback below still runs.
				Object volumeList = StorageVolumeReflector.getVolumeListMethod.invoke(sm);
				int volumeCount = Array.getLength(volumeList);
				for (int i = 0; i < volumeCount; i++) {
					Object v = Array.get(volumeList, i);
					Object state = StorageVolumeReflector.invokeForString(
							StorageVolumeReflector.getStateMethod, v, null);
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						MountedVolume volume = new MountedVolume();
						volume.path = StorageVolumeReflector.invokeForString(
								StorageVolumeReflector.getPathMethod, v, null);
						if (volume.path == null)
							continue;
						volume.label = StorageVolumeReflector.invokeForString(
								StorageVolumeReflector.getDescriptionMethod, v, null, QSApplication.instance);

						Object primary = null;
						if (StorageVolumeReflector.isPrimaryMethod != null) {
							try {
								// When isPrimary is missing or fails, primary stays non-Boolean,
								// and the volume is marked not primary.
								primary = StorageVolumeReflector.isPrimaryMethod.invoke(v);
							} catch (Exception e) {
								primary = null;
							}
						}
						volume.primary = primary instanceof Boolean ? (Boolean) primary : false;
						volumes.add(volume);
					}
				}
			} catch (IllegalAccessException | InvocationTargetException e) {

			}
		} else {
			List<android.os.storage.StorageVolume> storageVolumes = sm.getStorageVolumes();
			for (android.os.storage.StorageVolume v : storageVolumes) {
				String state = v.getState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					MountedVolume volume = new MountedVolume();
					volume.primary = v.isPrimary();
					// getDirectory exists from API 30, the first level above Q. When it returns
					// null, the reflective path getter is tried instead.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && v.getDirectory() != null) {
						volume.path = v.getDirectory().getAbsolutePath();
					} else {
						volume.path = StorageVolumeReflector.invokeForString(StorageVolumeReflector.getPathMethod, v, null);
					}
					// Volumes without a path are dropped; the label is set on the same
					// object after adding.
					if (volume.path != null) {
						volumes.add(volume);
						volume.label = v.getDescription(QSApplication.instance);
					}
				}
			}
		}
		// Example: if only a removable card is reported, the result is the fallback primary entry
		// at index 0, then the card.
		boolean hasExternal = false;
		for (MountedVolume vol : volumes) {
			if (vol.primary) {
				hasExternal = true;
				break;
			}
		}
		// The added fallback uses the external storage directory and has no label.
		if (!hasExternal) {
			MountedVolume vol = new MountedVolume();
			vol.primary = true;
			vol.path = Environment.getExternalStorageDirectory().getAbsolutePath();
			volumes.add(0, vol);
		}
		return volumes;
	}
}

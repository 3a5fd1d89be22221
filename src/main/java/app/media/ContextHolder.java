/*
 * Maps a backup item's numeric type to the absolute path of a StorageDirs folder: 1 is video, 5 is
 * apps, 2 is music, 3 is images, and any other type goes to the other folder.
 */
package app.media;

import app.backup.BackupItem;
import app.transfer.core.NameFormatter;

public class ContextHolder extends NameFormatter {

	@Override
	public String buildName(BackupItem item) {
		if (item.type == 1)
			return StorageDirs.videoDir.getAbsolutePath();
		if (item.type == 5)
			return StorageDirs.appsDir.getAbsolutePath();
		if (item.type == 2)
			return StorageDirs.musicDir.getAbsolutePath();
		if (item.type == 3)
			return StorageDirs.imageDir.getAbsolutePath();
		return StorageDirs.otherDir.getAbsolutePath();
	}
}

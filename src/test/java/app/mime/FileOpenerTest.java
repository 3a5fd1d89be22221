/*
 * Checks the two static entry points of FileOpener and one of FileSizeFormatter. The test first
 * pins type codes for two paths. It then creates a real file under Robolectric's external storage,
 * hands it to open from a built Activity, and reads back the Intent that the shadow recorded.
 * Last, it checks how a byte count is shown.
 */
package app.mime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.TransferItem;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    @Test
    public void opensAFileWithTheAppForItsTypeAndSaysItsSize() throws Exception {
        // The extension here is upper case, so the lookup must not depend on case to return the
        // same code as a lower-case name.
        assertEquals(3, FileOpener.getFileType("/sdcard/DCIM/a.JPG"));
        assertEquals(12, FileOpener.getFileType("game.apk"));

        File file = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        // The Music folder must exist first, or createNewFile throws an IOException.
        file.getParentFile().mkdirs();
        file.createNewFile();
        TransferItem item = new TransferItem(6);
        item.name = file.getName();
        item.path = file.getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.open(activity, item);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("audio/mpeg", started.getType());
        // The URI carries the path under an "external" segment in place of the storage root, so it
        // depends on the file provider's path mapping.
        assertEquals("content://cn.qshareapp.android.fileprovider/external/Music/song.mp3", started.getData().toString());
        // 1572864 is 1.5 × 1048576, but the text reads 1.57: 1572864 / 1000000 = 1.572864, cut to
        // two decimals, so the unit is decimal megabytes.
        assertEquals("1.57 MB", FileSizeFormatter.format(activity, 1572864));
    }
}

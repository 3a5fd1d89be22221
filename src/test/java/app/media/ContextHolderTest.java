/*
 * Checks that ContextHolder.buildName places each received item type in its folder under the
 * public storage directories, and that StorageDirs.createDirsAsync creates the folders on the
 * executor held by ExecutorHub. setUpDirs must run first, since buildName reads the StorageDirs
 * fields it sets.
 */
package app.media;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.backup.BackupItem;
import lifecycle.ExecutorHub;

@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {

    /** The folders as the application sets them up at start. */
    static void setUpDirs() {
        StorageDirs.rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuaviTo");
        StorageDirs.appsDir = new File(StorageDirs.rootDir, "app");
        StorageDirs.musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "QuaviToMusic");
        StorageDirs.videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "QuaviToVideo");
        StorageDirs.imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QuaviToPhoto");
        StorageDirs.otherDir = new File(StorageDirs.rootDir, "file");
        // otherDir is the folder named file and tempDir the one named other; type 0 resolves to
        // otherDir.
        StorageDirs.tempDir = new File(StorageDirs.rootDir, "other");
        StorageDirs.thumbsDir = new File(Environment.getExternalStorageDirectory(), ".cache");
    }

    static String folderFor(int type) {
        BackupItem item = new BackupItem();
        item.type = type;
        return new ContextHolder().buildName(item);
    }

    @Test
    public void eachReceivedTypeLandsInTheFolderOfItsKind() throws Exception {
        setUpDirs();
        // Types 5, 3, 1, 2 and 0 map to the app, photo, video, music and file folders in that
        // order.
        assertTrue(folderFor(5).endsWith("Download/QuaviTo/app"));
        assertTrue(folderFor(3).endsWith("Pictures/QuaviToPhoto"));
        assertTrue(folderFor(1).endsWith("Movies/QuaviToVideo"));
        assertTrue(folderFor(2).endsWith("Music/QuaviToMusic"));
        assertTrue(folderFor(0).endsWith("Download/QuaviTo/file"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A single-thread executor replaces the hub's, so shutdown plus awaitTermination waits
        // until the folder creation posted to it has run.
        ExecutorHub.getInstance().executor = executor;
        // initialized is cleared before the call, so a value left by earlier code does not affect
        // this run.
        StorageDirs.initialized = false;
        StorageDirs.createDirsAsync();
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        // The photo folder and the folder named other must both exist once the executor has
        // finished.
        assertTrue(StorageDirs.imageDir.isDirectory() && StorageDirs.tempDir.isDirectory());
    }
}

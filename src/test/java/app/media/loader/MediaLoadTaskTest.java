/*
 * Runs each media loader against a fake media provider and the shadow package manager, waits for
 * the group it publishes, and checks the apps, camera photo and video, songs-by-artist and inbox
 * groups. load is the shared driver: it sets the loader's mode, observes results and pumps the
 * main looper until a group arrives.
 */
package app.media.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.media.AudioLoader;
import app.media.BaseComponent;
import app.media.DirectoryLoader;
import app.media.ImageLoader;
import app.media.MediaGroup;
import app.media.PackageLoader;
import app.media.ResourceManager;
import app.media.VideoLoader;
import host.FakeMediaStore;
import lifecycle.ExecutorHub;

/** Job 9: the media loaders deliver the groups MediaLoadTask builds from what the phone holds. */
@RunWith(RobolectricTestRunner.class)
public class MediaLoadTaskTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // ExecutorHub.instance is cleared so this test does not reuse a hub whose executor earlier
        // code replaced.
        ExecutorHub.instance = null;
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Both storage permissions are granted up front, so every loader can read the store and
        // the disk.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Dates and the 60-second duration are fixed, and the bucket is passed as a string, as
     * getBucketHashes returns it.
     */
    void add(Uri collection, String name, long size, String bucket, String artist) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("title", name);
        v.put("title_key", name);
        v.put("_size", size);
        v.put("date_modified", 1700000000L);
        v.put("datetaken", 1700000000000L);
        v.put("bucket_id", bucket);
        v.put("duration", 60000);
        v.put("artist", artist);
        app.getContentResolver().insert(collection, v);
    }

    static MediaGroup load(BaseComponent loader, int mode) throws InterruptedException {
        loader.mode = mode;
        AtomicReference<MediaGroup> delivered = new AtomicReference<>();
        loader.results.observeForever(delivered::set);
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, and idles the main looper each
        // pass so posted values reach the observer; on timeout it returns null and the caller's
        // first assertion fails.
        for (int i = 0; i < 200 && delivered.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered.get();
    }

    @Test
    public void loadersDeliverAppsCameraShotsSongsAndInbox() throws Exception {
        // The photo and the video both get the first camera bucket, so they land in the camera
        // sections.
        String camera = ResourceManager.getBucketHashes()[0];
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cam.jpg", 50000, camera, null);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", 500000, camera, null);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "nobody.mp3", 2000000, "1", "<unknown>");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", 2000000, "1", "Ann");
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // sourceDir points at a real temporary file, so the package has an APK path that exists.
        notes.applicationInfo.sourceDir = File.createTempFile("notes", ".apk").getPath();
        shadowOf(app.getPackageManager()).installPackage(notes);

        // Mode 0 gives a first section titled "All apps(n)" that holds the installed package,
        // matched by contentId.
        MediaGroup apps = load(new PackageLoader(app), 0);
        assertTrue(apps.getSection(0).title.startsWith("All apps("));
        assertTrue(apps.getSection(0).items.stream().anyMatch(item -> notes.packageName.equals(item.contentId)));

        MediaGroup photos = load(new ImageLoader(app), 1);
        assertEquals("cam.jpg", photos.getSection(0).items.get(0).name);
        MediaGroup videos = load(new VideoLoader(app), 1);
        assertEquals("Camera videos", videos.getSection(0).title);
        // Ids run across the collections of the fake store, so clip.mp4, the second insert, has id
        // 2.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2", videos.getSection(0).items.get(0).uri.toString());

        MediaGroup artists = load(new AudioLoader(app), 0);
        // Artists come out as Ann, then "<unknown>", each with one song.
        assertEquals("Ann(1)", artists.getSection(0).title);
        assertEquals("<unknown>(1)", artists.getSection(1).title);

        DirectoryLoader inbox = new DirectoryLoader(app);
        inbox.source = "inbox:";
        // With source set to inbox:, the first section of the group holds six items.
        assertEquals(6, load(inbox, 0).getSection(0).items.size());
    }
}

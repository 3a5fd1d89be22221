/*
 * Fills a fake media provider with images, videos and songs and checks ResourceManager and
 * MediaQueries against it. Photos are grouped into folders with Camera first and small files left
 * out, video queries are limited to camera buckets, and selection arguments fill placeholders.
 * Songs are sorted by title initial or by artist, and the test also checks folder counts and the
 * storage volume list.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import host.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class MediaQueriesTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers FakeMediaStore under the media authority, so resolver calls on MediaStore URIs
        // reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /**
     * date_modified is stored in seconds, as taken / 1000, and datetaken in milliseconds;
     * title_key repeats the title.
     */
    void add(Uri collection, String name, long size, long taken, int bucket, String bucketName, String title, String artist) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("title", title);
        v.put("title_key", title);
        v.put("_size", size);
        v.put("date_modified", taken / 1000);
        v.put("datetaken", taken);
        v.put("bucket_id", bucket);
        v.put("bucket_display_name", bucketName);
        v.put("artist", artist);
        app.getContentResolver().insert(collection, v);
    }

    @Test
    public void photosByFolderCameraFirstAndSongsByInitial() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        add(images, "shot1.png", 20000, 1000, 7, "Screenshots", "shot1", null);
        add(images, "shot2.png", 20000, 3000, 7, "Screenshots", "shot2", null);
        add(images, "tiny.png", 100, 4000, 7, "Screenshots", "tiny", null);
        add(images, "cam.jpg", 50000, 2000, 9, "Camera", "cam", null);
        // Before the read permission is granted, loadFolders returns a group whose groupType is 2.
        assertEquals(2, ResourceManager.loadFolders(app, false).groupType);

        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        MediaGroup photos = ResourceManager.loadFolders(app, false);
        // tiny.png, at 100 bytes, is left out, so Screenshots counts 2 and Camera 1, and Camera
        // comes first.
        assertEquals(2, photos.sections.size());
        assertEquals("Camera(1)", photos.getSection(0).title);
        assertEquals("Screenshots(2)", photos.getSection(1).title);
        // Newest first: shot2, taken at 3000, comes before shot1, taken at 1000, and its URI is
        // the collection plus id 2, the second insert.
        assertEquals("shot2.png", photos.getSection(1).items.get(0).name);
        assertEquals(images + "/2", photos.getSection(1).items.get(0).uri.toString());

        String[] cameraBuckets = ResourceManager.getBucketHashes();
        // v.mp4 gets the first camera bucket hash and w.mp4 gets bucket 5, so the bucket query
        // must return only v.mp4.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", 500000, 5000, Integer.parseInt(cameraBuckets[0]), "Camera", "v", null);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "w.mp4", 500000, 5000, 5, "Other", "w", null);
        MediaQueries.QueryResult cameraVideos = ResourceManager.queryVideoByBuckets(cameraBuckets, app);
        assertEquals(1, cameraVideos.getCount());
        cameraVideos.close();
        // a selection's placeholders take its arguments
        MediaQueries.QueryResult inCamera = MediaQueries.queryMedia(app, MediaQueries.imageUris(),
                new String[]{"_display_name"}, "bucket_id = ?", new String[]{"9"}, null, false);
        // With "9" bound to the placeholder, only cam.jpg matches.
        assertEquals(1, inCamera.getCount());
        inCamera.close();

        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        add(audio, "b.mp3", 2000000, 1000, 1, "Music", "Blue", "Ann");
        add(audio, "z.mp3", 2000000, 1000, 1, "Music", "中国", "Bob");
        add(audio, "a.mp3", 2000000, 1000, 1, "Music", "apple", "Ann");
        add(audio, "n.mp3", 2000000, 1000, 1, "Music", "9 lives", "Ann");
        List<String> initials = new ArrayList<>();
        // subtitle holds the initial: apple gives A, Blue gives B, the Chinese title gives Z and
        // "9 lives" gives [, which sorts after Z.
        for (TransferItem song : ResourceManager.loadAudioTracks(app, false)) {
            initials.add(song.subtitle);
        }
        assertEquals(List.of("A", "B", "Z", "["), initials);
        ArrayList<TransferItem> byArtist = ResourceManager.loadAudioTracks(app, true);
        // Grouped by artist, Ann's three songs come first and Bob's one song is fourth, with the
        // artist in thumbnail.
        assertEquals("Bob", byArtist.get(3).thumbnail);

        File dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        new File(dir, "sub").mkdirs();
        // Docs holds one subfolder and no files, and folderInfo reports a size of 1.
        assertEquals(1, ResourceManager.folderInfo(dir).size);
        List<MountedVolume> volumes = StorageVolumes.getVolumes();
        assertTrue(volumes.get(0).primary && new File(volumes.get(0).path).isDirectory());
    }
}

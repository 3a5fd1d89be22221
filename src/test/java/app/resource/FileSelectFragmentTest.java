/*
 * Seeds a fake media store, one installed app and one document, then opens the picker from the
 * home screen. The test checks five tabs and the rows each page's loader delivers. Row counts
 * include section headers, so the seeded data decides every expected number, and on the all-photos
 * list a header click folds and unfolds its section. CartTest reuses this class's setUp and
 * helpers to get the same data.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quavito.app.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.media.MultiSelection;
import app.media.ResourceManager;
import cn.qshareapp.android.R;
import host.FakeMediaStore;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FileSelectFragmentTest {
    /**
     * A fixed base in milliseconds. Each row's time is BASE plus whole days, so rows fall on
     * distinct days in a known order.
     */
    static final long BASE = 1700000000000L;
    /**
     * Assigned in setUp before any row is inserted.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears picks left in the shared singleton by earlier tests.
        MultiSelection.INSTANCE.clearAll();
        // The fake provider is registered under the "media" authority, so inserts to the
        // MediaStore collection URIs below reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // The camera bucket id is taken from ResourceManager so the app's camera view matches it.
        // It must be numeric, because add parses it.
        String camera = ResourceManager.getBucketHashes()[0];
        // 24 × 60 × 60 × 1000 = 86400000 ms in a day.
        long day = 86400000L;
        // Two camera photos on days 10 and 11 give the camera page two day sections. shot.png, in
        // bucket 7, sits outside the camera.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cam1.jpg", 50000, 10 * day, camera, "Camera", 0);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cam2.jpg", 60000, 11 * day, camera, "Camera", 0);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", 30000, 12 * day, "7", "Screenshots", 0);
        // Durations are in milliseconds: 65000 is 1 min 5 s, and 3725000 is 1 h 2 min 5 s.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", 500000, 10 * day, camera, "Camera", 65000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "film.mp4", 900000, 11 * day, "5", "Movies", 3725000);

        // A 1234-byte temp file serves as the installed app's source, so the app list has a real
        // file size to read.
        File apk = File.createTempFile("notes", ".apk");
        Files.write(apk.toPath(), new byte[1234]);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // The shadow package manager adds "Notes", which gives the Apps page at least one known
        // entry.
        shadowOf(app.getPackageManager()).installPackage(info);

        // The same Documents/plan.txt that the Files browser test opens.
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        Files.write(new File(docs, "plan.txt").toPath(), new byte[2048]);
    }

    /**
     * Builds a row with MediaStore column names. date_modified is stored in seconds, (BASE +
     * taken) / 1000, while datetaken stays in milliseconds. A non-numeric bucket makes parseInt
     * throw a NumberFormatException.
     */
    void add(Uri collection, String name, long size, long taken, String bucket, String bucketName, long duration) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("title", name);
        v.put("_size", size);
        v.put("date_modified", (BASE + taken) / 1000);
        v.put("datetaken", BASE + taken);
        v.put("bucket_id", Integer.parseInt(bucket));
        v.put("bucket_display_name", bucketName);
        v.put("duration", duration);
        app.getContentResolver().insert(collection, v);
    }

    /**
     * Returns -1 while the adapter is not yet created, which tells "not loaded" apart from an
     * empty list.
     */
    static int rows(ExpandableListFragment page) {
        return page.adapter == null ? -1 : page.adapter.getItemCount();
    }

    /** Home's send button opens the picker: five tabs, each page lists what its loader delivers. */
    @Test
    public void fivePagesListTheirMediaInSectionsThatFold() throws Exception {
        MainActivity main = ScreenHost.startMain().get();
        main.findViewById(R.id.send_btn).performClick();
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG) != null);
        FileSelectFragment picker = (FileSelectFragment) main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        TabLayout tabs = picker.requireView().findViewById(R.id.table_bar);
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"Photos", "Videos", "Received", "Apps", "Files"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        // photos: the camera by day (two days), all photos by folder
        ScreenHost.runUntil(() -> picker.pageFragments[0] != null
                && ((GalleryPageFragment) picker.pageFragments[0]).currentFragment != null
                && rows(((GalleryPageFragment) picker.pageFragments[0]).currentFragment) == 4);
        // Four rows: two day headers plus cam1 and cam2.
        GalleryPageFragment photos = (GalleryPageFragment) picker.pageFragments[0];
        // The first tab's label carries the camera photo count, 2.
        assertEquals("Camera(2)", photos.tabHost.tabs[0].label.getText().toString());
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-photos");
        photos.tabHost.tabs[1].performClick();
        ExpandableListFragment allPhotos = photos.currentFragment;
        // By folder gives five rows: a Camera header with two photos and a Screenshots header with
        // one.
        ScreenHost.runUntil(() -> rows(allPhotos) == 5);
        // a header folds its section and unfolds it again
        RecyclerView list = allPhotos.recyclerView;
        // Measures and lays out the list by hand at 540×900 px, so holders exist for position 0
        // before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 540, 900);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Folding the header at position 0 hides two items, 5 − 2 = 3, so that first section holds
        // two photos. A second click restores them.
        assertEquals(3, rows(allPhotos));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(5, rows(allPhotos));

        // videos: the camera grid, all videos by folder
        picker.viewPager.setCurrentItem(1, false);
        ScreenHost.runUntil(() -> picker.pageFragments[1] != null
                && rows(((ResourcePageFragment) picker.pageFragments[1]).currentFragment) == 1);
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-videos");

        // received files: the receive folders by kind
        picker.viewPager.setCurrentItem(2, false);
        // The received page must reach six rows before the screenshot is taken.
        ScreenHost.runUntil(() -> picker.pageFragments[2] != null && rows((ExpandableListFragment) picker.pageFragments[2]) == 6);
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-received");

        // apps: recently updated and all apps
        picker.viewPager.setCurrentItem(3, false);
        ScreenHost.runUntil(() -> picker.pageFragments[3] != null && rows((ExpandableListFragment) picker.pageFragments[3]) >= 4);
        AppFragment apps = (AppFragment) picker.pageFragments[3];
        // The first section's title must begin "Recently updated"; the installed app supplies at
        // least one item.
        assertTrue(apps.selectionState.sections.get(0).title.startsWith("Recently updated"));
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-apps");

        // files: the storage volumes
        picker.viewPager.setCurrentItem(4, false);
        // At least one volume row is enough for the Files page.
        ScreenHost.runUntil(() -> picker.pageFragments[4] != null && rows((ExpandableListFragment) picker.pageFragments[4]) >= 1);
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-files");
    }
}

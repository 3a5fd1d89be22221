/*
 * Builds a small tree, A holding a.txt of 3 bytes and sub/b.txt of 5 bytes. It then checks the
 * BackupItem and the index produced by each source kind: a folder path, a single Uri, a set of
 * sources, an installed split app, and a document tree served by a fake provider. Indexes are read
 * back with ArchiveReader into sorted one-line records, so the assertions compare contents
 * regardless of the order in which entries were written.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.transfer.core.TransferManager;
import archive.ArchiveReader;
import host.FakeDocuments;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any source is built, so code that uses TransferManager.appContext sees the
        // Robolectric application.
        TransferManager.appContext = app;
        dir = tmp.newFolder("A");
        // The sizes expected below come from these files: 3 + 5 = 8 bytes.
        Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "12345".getBytes());
    }

    /** The index read back, one line a record: "type name size key prefix". */
    static List<String> read(String listFile) {
        ArchiveReader reader = new ArchiveReader(listFile);
        assertTrue(reader.open());
        List<String> records = new ArrayList<>();
        ArchiveReader.Record r;
        while ((r = reader.next()) != null) {
            // Types as this reader treats them: 100 is a file entry, 5 a set root and 1 a start
            // entry. Any other type is kept as its bare number, like the "6" and "2" records
            // expected below.
            if (r.type == 100) {
                ArchiveReader.FileEntry e = (ArchiveReader.FileEntry) r.value;
                // key is reduced to whether it is present, so the assertions do not depend on its
                // value.
                records.add("F " + e.getName() + " " + e.size + " " + (e.key != null) + " " + e.prefix);
            } else if (r.type == 5) {
                ArchiveReader.RootEntry e = (ArchiveReader.RootEntry) r.value;
                records.add("SET " + e.path + " " + e.name + " " + e.cached + " " + (e.key != null));
            } else if (r.type == 1) {
                records.add("FS " + ((ArchiveReader.StartEntry) r.value).getName());
            } else {
                records.add(String.valueOf(r.type));
            }
        }
        reader.close();
        // A natural-order sort makes the comparison independent of write order.
        records.sort(null);
        return records;
    }

    @Test
    public void buildsItemsAndIndexesForFoldersSetsAppsAndDocuments() throws Exception {
        BackupItem folder = new FileSource(dir.getPath()).buildItem();
        assertEquals(1, folder.category);
        // Counts only file bytes, 3 + 5; the directory itself is indexed with size -1.
        assertEquals(8, folder.size);
        assertEquals(2, folder.version);
        // Paths are relative to the folder and start with '/'. Files carry a key; the directory
        // does not.
        assertEquals(List.of("F /a.txt 3 true null", "F /sub -1 false null", "F /sub/b.txt 5 true null"), read(folder.listFile));
        BackupItem single = new UriSource(Uri.fromFile(new File(dir, "a.txt")), null, 0).buildItem();
        assertEquals(3, single.size);
        // A single file gets a size but no index file.
        assertNull(single.listFile);

        SetSource set = new SetSource("pick", 1);
        set.entries.add(new SetSource.SetEntry(new FileSource(new File(dir, "sub").getPath()), "Download"));
        // One member is a folder with the label "Download", and the other is a Uri with a name and
        // a null label.
        set.entries.add(new SetSource.SetEntry(new UriSource(Uri.fromFile(new File(dir, "a.txt")), "a.txt", 0), null));
        BackupItem bundle = set.buildItem();
        assertEquals(2, bundle.category);
        // 5 bytes from sub plus 3 from a.txt.
        assertEquals(8, bundle.size);
        assertTrue(bundle.uid.startsWith("push-set://"));
        // Each member is indexed from its own root, so sub's file appears as /b.txt and the
        // folder's name as /sub. There is one SET record per member (label, name, cached flag, key
        // present) and two type-6 records for the two members.
        assertEquals(List.of("6", "6", "F /a.txt 3 true null", "F /b.txt 5 true null", "F /sub -1 false null",
                "SET Download sub true true", "SET null a.txt false true"), read(bundle.listFile));

        File base = tmp.newFile("base.apk");
        File split = tmp.newFile("split_x.apk");
        // base.apk is empty and the split holds 10 bytes, giving index sizes of 0 and 10.
        Files.write(split.toPath(), new byte[10]);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.split";
        info.versionCode = 4;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = base.getPath();
        info.applicationInfo.splitSourceDirs = new String[]{split.getPath()};
        // Registers the package with the shadow package manager so that InstalledAppSource can
        // find it by name.
        shadowOf(app.getPackageManager()).installPackage(info);
        BackupItem apk = new InstalledAppSource(info.packageName).buildItem();
        assertEquals(3, apk.category);
        assertEquals(5, apk.type);
        assertEquals(2, apk.version);
        // Each APK record carries the prefix of its manifest line, and an FS record names
        // /.app_list; this is the same "main|" and "sub|" form that IndexedList reads.
        assertEquals(List.of("2", "F /base.apk 0 true main|", "F /split_x.apk 10 true sub|", "FS /.app_list"), read(apk.listFile));

        // The provider's root is A's parent; the assertions expect the tree "root:A" to resolve to
        // A, with title "A", size 8 and the same records as the folder.
        FakeDocuments.root = dir.getParentFile();
        Robolectric.setupContentProvider(FakeDocuments.class, "docs");
        BackupItem tree = new ContentSource(DocumentsContract.buildTreeDocumentUri("docs", "root:A")).buildItem();
        assertEquals("A", tree.title);
        assertEquals(8, tree.size);
        assertEquals(List.of("F /a.txt 3 true null", "F /sub -1 false null", "F /sub/b.txt 5 true null"), read(tree.listFile));
    }
}

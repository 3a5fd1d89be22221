/*
 * Walks the picker's Files page. It goes from the volume list into a folder, back by the back key
 * and by the root crumb, and then opens a folder tree returned by the system document picker.
 * Progress is read through two helpers: the flattened item titles and the visible crumb text.
 * Every load is asynchronous, so each step waits with runUntil until those match.
 */
package app.resource;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavito.app.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.media.MultiSelection;
import app.media.ResourceManager;
import app.media.Section;
import app.media.TransferItem;
import app.path.PathViewModel;
import cn.qshareapp.android.R;
import host.FakeDocuments;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FileBrowserFragmentTest {
    /**
     * Flattens every section's item titles in order. Loading is asynchronous, so this list serves
     * as the probe for what has loaded.
     */
    static List<String> titles(FileBrowserFragment browser) {
        List<String> titles = new ArrayList<>();
        for (Section section : browser.selectionState.sections) {
            for (TransferItem item : section.items) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /**
     * Joins only the visible children of the address bar, so the text is what the user sees. At
     * the volume list it is empty.
     */
    static String crumbs(FileBrowserFragment browser) {
        StringBuilder text = new StringBuilder();
        LinearLayout bar = browser.addressLayout;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                text.append(((TextView) bar.getChildAt(i)).getText());
            }
        }
        return text.toString();
    }

    /** Storage, into folders and back by key and crumb; a folder the system picker grants. */
    @Test
    public void walksStorageByCrumbsAndOpensAPickedTree() throws Exception {
        // MultiSelection is a shared singleton, and picks left by an earlier test would otherwise
        // carry over.
        MultiSelection.INSTANCE.clearAll();
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        new File(docs, "old").mkdirs();
        // 2048 zero bytes are written only so that plan.txt exists with a size.
        Files.write(new File(docs, "plan.txt").toPath(), new byte[2048]);
        MainActivity main = ScreenHost.startMain().get();
        main.findViewById(R.id.send_btn).performClick();
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG) != null);
        FileSelectFragment picker = (FileSelectFragment) main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        picker.viewPager.setCurrentItem(4, false);
        // Page 4 is the Files page. Its first load lists storage volumes, which include "Internal
        // storage".
        ScreenHost.runUntil(() -> picker.pageFragments[4] != null && titles((FileBrowserFragment) picker.pageFragments[4]).contains("Internal storage"));
        FileBrowserFragment browser = (FileBrowserFragment) picker.pageFragments[4];
        RecyclerView list = browser.recyclerView;

        // the volume, then a folder in it
        ScreenHost.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ScreenHost.runUntil(() -> titles(browser).contains("Documents"));
        assertEquals(" > Internal storage", crumbs(browser));
        // The index is looked up by title, because the storage root can hold other folders in any
        // order.
        int documents = titles(browser).indexOf("Documents");
        ScreenHost.runUntil(() -> list.findViewHolderForAdapterPosition(documents) != null);
        list.findViewHolderForAdapterPosition(documents).itemView.performClick();
        // The exact list is compared, so a change to how folders and files are sorted breaks this
        // check.
        ScreenHost.runUntil(() -> titles(browser).equals(List.of("old", "plan.txt")));
        assertEquals(" > Internal storage > Documents", crumbs(browser));
        ScreenHost.savePng(main.getWindow().getDecorView(), "files-folder");

        // the back key goes up one folder, the root label back to the volumes
        main.onBackPressed();
        ScreenHost.runUntil(() -> titles(browser).contains("Documents"));
        assertEquals(" > Internal storage", crumbs(browser));
        // The root label returns to the volume list and clears every crumb.
        browser.requireView().findViewById(R.id.tt_root).performClick();
        ScreenHost.runUntil(() -> titles(browser).equals(List.of("Internal storage")));
        assertEquals("", crumbs(browser));

        // the system picker grants a folder tree: it opens as a crumb, then its children
        File tree = new File(Environment.getExternalStorageDirectory(), "Shared/A");
        tree.mkdirs();
        Files.write(new File(tree, "a.txt").toPath(), new byte[3]);
        // FakeDocuments.root is set to the parent of the new folder before the provider is
        // registered under the authority "docs".
        FakeDocuments.root = tree.getParentFile();
        Robolectric.setupContentProvider(FakeDocuments.class, "docs");
        Uri treeUri = DocumentsContract.buildTreeDocumentUri("docs", "root:A");
        // Calls onActivityResult directly with request code 42, as if the system picker had
        // returned this tree.
        browser.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(treeUri));
        // The stored value is a document URI built from the tree for "root:A", not the tree URI
        // itself.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(treeUri, "root:A").toString(), ResourceManager.selectedTreeUri);
        ScreenHost.runUntil(() -> titles(browser).equals(List.of("A")));
        // The granted tree appears as a single entry under a " > Folders" crumb.
        assertEquals(" > Folders", crumbs(browser));
        ScreenHost.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ScreenHost.runUntil(() -> titles(browser).equals(List.of("a.txt")));
        // The cast assumes dataHub is a PathViewModel. Crumb 1 must carry the key "sd-tree:".
        assertEquals("sd-tree:", ((PathViewModel) browser.dataHub).crumbs.get(1).key);
        ScreenHost.savePng(main.getWindow().getDecorView(), "files-tree");
    }
}

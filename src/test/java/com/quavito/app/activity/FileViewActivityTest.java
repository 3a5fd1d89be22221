/*
 * Creates a Holiday folder holding one text file under the app's external files directory, opens
 * FileViewActivity on that path, and recreates the activity as a rotation would. It then checks
 * that exactly one SelectFragment exists, tagged INBOX, that the bar title shows the folder name,
 * and that the file name appears in the list. The listing fills in asynchronously, so the test
 * polls real time and the main looper until the name shows, for at most about 5 s.
 */
package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.resource.SelectFragment;
import cn.qshareapp.android.R;
import lifecycle.ExecutorHub;

/** Job 10: a received folder opens in its own screen, listing what it holds. */
@RunWith(RobolectricTestRunner.class)
public class FileViewActivityTest {
    /**
     * Walks depth-first, adding a parent's text before its children's, and includes empty and
     * hidden TextViews.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void receivedFolderIsListed() throws Exception {
        // Drops the shared executor hub, so this test does not reuse one left by an earlier test.
        ExecutorHub.instance = null;
        // Storage is granted up front, so the screen can read the folder without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Holiday");
        folder.mkdirs();
        Files.write(new File(folder, "beach.txt").toPath(), "sand".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewActivity.class).putExtra("path", folder.getPath());

        ActivityController<FileViewActivity> controller = Robolectric.buildActivity(FileViewActivity.class, intent).setup();
        // a turn of the screen keeps one list
        controller.recreate();
        FileViewActivity activity = controller.get();
        // Counting all the fragments catches a duplicate added on recreation next to the restored
        // one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SelectFragment).count());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("INBOX") instanceof SelectFragment);
        assertEquals("Holiday", ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());
        List<String> shown = new ArrayList<>();
        // Up to 200 rounds of 25 ms. The list is rebuilt each round because rows may be replaced
        // between rounds.
        for (int i = 0; i < 200 && !shown.contains("beach.txt"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            texts(activity.findViewById(R.id.res_frag), shown);
        }
        // The texts collected so far form the failure message.
        assertTrue(shown.toString(), shown.contains("beach.txt"));
    }
}

package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import app.media.StorageDirs;
import cn.qshareapp.android.R;
import lifecycle.ExecutorHub;
import update.UpdateChecker;
import updateserver.UpdateServer;

/** Job 6: the settings rows (storage places, web pages, update check) and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        ExecutorHub.instance = null;
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.bar_title)).getText().toString());

        settings.findViewById(R.id.store_path_item).performClick();
        ShowLocationActivity places = Robolectric.buildActivity(ShowLocationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = places.findViewById(R.id.path_container);
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals(StorageDirs.appsDir.getAbsolutePath(),
                ((TextView) rows.getChildAt(0).findViewById(R.id.item_path)).getText().toString());

        settings.findViewById(R.id.privacy_item).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("url"), shadowOf(web.webView).getLastLoadedUrl());

        UpdateServer server = new UpdateServer(Files.createTempDirectory("releases").toFile(), RuntimeEnvironment.getApplication());
        UpdateChecker.serverUrl = server.start();
        settings.findViewById(R.id.check_new_version).performClick();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        UpdateChecker.serverUrl = null;
        assertEquals("This is the newest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyScreenShowsTheTransferList() {
        TransferHistoryActivity history = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(history.getSupportFragmentManager().findFragmentByTag("HISTORY"));
        assertEquals("History", ((TextView) history.findViewById(R.id.bar_title)).getText().toString());
    }
}

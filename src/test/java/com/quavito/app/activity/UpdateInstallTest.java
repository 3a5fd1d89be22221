package com.quavito.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.quavito.app.http.bean.UpdateInfo;

import cn.qshareapp.android.R;
import host.HostInstallerSession;
import lifecycle.ExecutorHub;
import update.UpdateChecker;
import updateserver.UpdateServer;

/** Jobs 7 and 8: the update from the update server to the installer, and installing split APKs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    Context context = RuntimeEnvironment.getApplication();
    File releases;
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        ExecutorHub.instance = null;
        UpgradeActivity.isShowing = false;
        // The provider's roots, kept from an earlier test's app, name that app's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        releases = Files.createTempDirectory("releases").toFile();
        try (InputStream in = getClass().getResourceAsStream("/apk/quavito-2.0.apk")) {
            Files.copy(in, new File(releases, "quavito-2.0.apk").toPath());
        }
        server = new UpdateServer(releases, context);
        UpdateChecker.serverUrl = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        UpdateChecker.serverUrl = null;
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing was started");
    }

    @Test
    public void newerReleaseIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(home, false).execute();
        Intent offer = nextStarted(home);
        UpdateInfo info = offer.getParcelableExtra("info");
        assertEquals(2, info.getVersionCode());

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, offer).setup().get();
        assertEquals("2.0", ((TextView) upgrade.findViewById(R.id.ver_text)).getText().toString());
        upgrade.findViewById(R.id.update_btn).performClick();
        Intent install = nextStarted(upgrade);
        File apk = new File(install.getStringExtra("path"));
        assertEquals(new File(releases, "quavito-2.0.apk").length(), apk.length());

        AppInstallActivity installer = Robolectric.buildActivity(AppInstallActivity.class, install).setup().get();
        Intent system = shadowOf(installer).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, system.getAction());
        assertEquals("cn.qshareapp.android.fileprovider", system.getData().getAuthority());
        assertTrue(installer.isFinishing());
    }

    @Test
    public void splitApksInstallInOneSession() throws Exception {
        File app = Files.createTempDirectory("app").toFile();
        Files.copy(new File(releases, "quavito-2.0.apk").toPath(), new File(app, "base.apk").toPath());
        Files.copy(new File(releases, "quavito-2.0.apk").toPath(), new File(app, "split.apk").toPath());
        Files.write(new File(app, ".app_list").toPath(), "main|base.apk\nsub|split.apk\n".getBytes());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExecutorHub.getInstance().executor = executor;

        AppInstallActivity installer = Robolectric.buildActivity(AppInstallActivity.class,
                AppInstallActivity.newIntent(app.getPath(), true)).setup().get();
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        assertEquals(1, packageInstaller.getAllSessions().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HostInstallerSession.CONFIRM_ACTION, shadowOf(installer).getNextStartedActivity().getAction());
        HostInstallerSession.userConfirms();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(installer.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

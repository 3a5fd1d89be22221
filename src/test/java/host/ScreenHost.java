/*
 * Static helpers for screen tests, run on Robolectric's main looper. startMain comes before the
 * others: it sets permissions, singletons, the FileProvider cache and preferences, then builds
 * MainActivity up to resume. runUntil and idleFor move the looper's clock forward, and savePng
 * renders a laid-out view to disk.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.quavito.app.activity.MainActivity;

import app.mime.AppPreferences;
import lifecycle.ExecutorHub;

/**
 * Host setup for the screens: the user has accepted the terms and allowed storage, as after the
 * first start, and the shared pool and the file provider's roots are fresh; MainActivity starts
 * as the launcher's start reaches it. runUntil lets time pass as on a device (the main looper runs
 * while the app's executors work), and savePng keeps what a view draws under target/screens.
 */
public class ScreenHost {
    public static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow before the activity is built, so permission checks
        // in onCreate pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPreferences.instance = null;
        ExecutorHub.instance = null;
        // the file provider keeps the roots of an earlier test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The default preferences file name; commit writes synchronously, so the values are
        // present when the activity reads them.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("PREF_POL", true).putBoolean("PREF_PFLAG", true).commit();
        // setup drives create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper and its clock until the condition holds, up to 20 s. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // Each round moves the clock 20 ms and then sleeps 20 ms of real time so the executors can
        // work; 1000 rounds make 20 s of looper time. The condition is checked after each idle.
        for (int i = 0; i < 1000; i++) {
            idleFor(20);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main looper's clock run on by ms (animations, delayed posts). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Draws the view into target/screens/name.png. */
    public static void savePng(View view, String name) throws Exception {
        // The view must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

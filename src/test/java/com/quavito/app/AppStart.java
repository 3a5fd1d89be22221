/*
 * Drives the app from its launcher entry through every screen it opens by itself, on a simulated
 * 360×640 dp xhdpi device with native graphics so that drawing yields real pixels. start resolves
 * the launcher activity and then loops: it pauses the previous controller (destroying it if it is
 * finishing), sets up the activity the intent names, idles the main looper, captures the screen
 * through show unless it finished during setup, and asks next for the following intent. The loop
 * ends when next finds no start within its polling window.
 */
package com.quavito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (README): the host creates the app in its main process, launches the
 * launcher activity with the launcher intent as Android does, and follows every activity that
 * the app starts, letting the main looper run. Each screen it reaches is saved as a PNG under
 * target/screens/ (with a dialog the screen shows drawn on top), and its path and the texts on
 * screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Restricting the intent to the app's package makes resolveActivity pick this app's
        // launcher even when other activities match MAIN/LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The resolved component is written into the intent so the loop can load its class by
        // name. The flags are the ones a launcher start uses.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityController<?> previous = null;
        // screen counts only the screens that are shown. An activity that finishes during setup
        // leaves the number unchanged, so the next screen still gets 1.
        for (int screen = 1; intent != null; ) {
            if (previous != null) {
                previous.pause();
                // Only finishing activities are torn down; the others stay paused, as activities
                // behind others in a back stack do.
                if (previous.get().isFinishing()) {
                    previous.stop().destroy();
                }
            }
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Runs what setup posted, so the views are laid out and a posted finish() is seen by
            // the check below.
            shadowOf(Looper.getMainLooper()).idle();
            if (!controller.get().isFinishing()) {
                show(screen++, controller.get());
            }
            previous = controller;
            intent = next(controller.get());
        }
    }

    /** The next activity the app starts, letting the app's own timers run up to 5 s. */
    private static Intent next(Activity activity) {
        // 50 rounds of 100 ms give the 5 s bound. Starts made through the application context are
        // checked before those made by the activity.
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(activity).getNextStartedActivity();
            }
            if (started != null) {
                return started;
            }
            // Advances the looper's clock, which fires delayed messages such as a splash timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    private static void show(int screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Math.max with 1 keeps createBitmap from throwing on a decor view that has zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Dims the screen at half opacity and centres the dialog. For example, a
            // 720-pixel-wide bitmap and a 600-pixel-wide dialog give an x offset of 60.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            collectTexts(dialogView, texts);
        }
        // Files are named like 1-MainActivity.png. mkdirs creates target/screens on first use.
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + file.getAbsolutePath());
        System.out.println("  texts: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

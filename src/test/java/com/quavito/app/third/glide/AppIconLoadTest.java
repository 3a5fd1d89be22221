package com.quavito.app.third.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** App and APK icons: "pkg:" and "apk:" models load through Glide into an ImageView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppIconLoadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private boolean failed;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void installedAppIconLoads() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(info.packageName, icon(Color.GREEN));

        assertEquals(Color.GREEN, centerPixel(load("pkg:com.example.installed")));
    }

    @Test
    public void apkFileIconLoads() throws Exception {
        // icon.apk: an archive of package com.example.iconapp built with aapt; the host answers
        // for that package's icon.
        File apk = File.createTempFile("icon", ".apk");
        try (InputStream in = getClass().getResourceAsStream("/apk/icon.apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.iconapp", icon(Color.BLUE));

        assertEquals(Color.BLUE, centerPixel(load("apk:" + apk.getPath())));
    }

    @Test
    public void apkWithoutIconFailsTheRequest() throws Exception {
        File notAnApk = File.createTempFile("broken", ".apk");
        Files.write(notAnApk.toPath(), new byte[]{1, 2, 3});

        assertNull(load("apk:" + notAnApk.getPath()));
        assertTrue(failed);
    }

    private Drawable load(String model) throws InterruptedException {
        ImageView view = new ImageView(context);
        view.layout(0, 0, 32, 32);
        Glide.with(context).load(model).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object m, Target<Drawable> target, boolean first) {
                failed = true;
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object m, Target<Drawable> target, DataSource source, boolean first) {
                return false;
            }
        }).into(view);
        for (int i = 0; i < 1000 && view.getDrawable() == null && !failed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return view.getDrawable();
    }

    private Drawable icon(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static int centerPixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 32, 32);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(16, 16);
    }
}

/*
 * Turns string models that name an APK file, a content URI to an APK, or an installed package into
 * PNG-encoded icon bytes for Glide. The loader claims strings by their prefix and builds a fetcher
 * keyed on the whole string. The fetcher splits off the prefix and gets a Drawable, either from an
 * archive through the package manager or from an installed app. It then flattens the Drawable to a
 * Bitmap and hands the PNG bytes to Glide's callback. Any lookup that yields no bitmap fails the
 * load instead of returning data.
 */
package com.quavito.app.third.glide;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.quavito.app.QSApplication;

import app.group.LinkLog;
import app.mime.DisplayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads icons for "apk:", "pkg:" and "apkurl:" models.
 */
public class ApkModelLoader implements ModelLoader<String, ByteBuffer> {

    @Override
    public ModelLoader.LoadData<ByteBuffer> buildLoadData(String s, int width, int height, Options options) {
        // The whole model string is the cache key, so "apk:/a.apk" and "apkurl:/a.apk" are cached
        // separately. Width, height and options are not used, so the icon is fetched at its own
        // size.
        return new ModelLoader.LoadData<>(new ObjectKey(s), new ApkDataFetcher(s));
    }

    @Override
    public boolean handles(String s) {
        // Prefixes match case-sensitively at the start of the string. Each prefix contains ':', so
        // loadData can rely on indexOf(':') finding one. Glide offers any other string to its
        // remaining loaders.
        return s.startsWith("apk:") || s.startsWith("pkg:") || s.startsWith("apkurl:");
    }


    /**
     * Stateless factory: each build call returns a new loader, and teardown does nothing.
     */
    public static class ApkModelLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {
        @Override
        public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
            return new ApkModelLoader();
        }

        @Override
        public void teardown() {

        }
    }

    /**
     * One fetcher serves one model and does all its work synchronously inside loadData, on
     * whatever thread Glide calls it from. cleanup and cancel do nothing, so a load that has
     * started runs to its end.
     */
    public static class ApkDataFetcher implements DataFetcher<ByteBuffer> {
        public final String model;
        public Object[] scratchArgs = new Object[3];
        public Object[] singleArg = new Object[1];
        public DisplayMetrics displayMetrics;
        public Configuration configuration;

        public ApkDataFetcher(String model) {
            this.model = model;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        /**
         * Returns a new ARGB_8888 copy of bitmap with its corners cut to radius roundPx pixels,
         * leaving the input unchanged. It first paints an opaque rounded rectangle, then draws the
         * source with SRC_IN, which keeps source pixels only where that rectangle has alpha. For a
         * 100x100 bitmap and radius 20, each corner loses the area outside a 20-pixel quarter
         * circle, and that area stays transparent.
         */
        public static Bitmap roundBitmap(Bitmap bitmap, float roundPx) {
            Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rounded);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // Clearing to fully transparent keeps the area outside the rounded rectangle empty
            // after SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            // Only this color's alpha matters to SRC_IN, and it is opaque so the source shows at
            // full strength.
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return rounded;
        }

        /**
         * Splits the model at its first ':' and keeps the colon in the scheme. For example,
         * "pkg:a.b" gives scheme "pkg:" and name "a.b", and "apkurl:/x.apk" gives "apkurl:" and
         * "/x.apk". "pkg:" reads the installed app's icon, while "apk:" and every other scheme are
         * read as an archive path or content URI.
         */
        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> callback) {
            int prefixIndex = model.indexOf(':');
            String scheme = model.substring(0, prefixIndex + 1);
            String dataUrl = model.substring(prefixIndex + 1);
            Bitmap bitmap = null;
            if ("apk:".equals(scheme)) {
                bitmap = loadApkIcon(dataUrl);
            } else if ("pkg:".equals(scheme)) {
                try {
                    Drawable drawable = QSApplication.instance.getPackageManager().getApplicationIcon(dataUrl);
                    bitmap = toBitmap(drawable);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that is not installed leaves bitmap null, so the load fails below.
                    e.printStackTrace();
                }
            } else {
                bitmap = loadApkIcon(dataUrl);
            }
            if (bitmap == null) {
                // No icon: the request fails instead of waiting for data that never comes.
                callback.onLoadFailed(new IOException("No icon for " + model));
                return;
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG keeps the alpha of rounded and adaptive icons; the quality value has no
                // effect because PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                callback.onDataReady(ByteBuffer.wrap(bos.toByteArray()));
            } catch (Exception e) {
                // Compression errors are reported to Glide rather than thrown to the caller.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public DataSource getDataSource() {
            // LOCAL because the icon is read from the device itself.
            return DataSource.LOCAL;
        }

        /**
         * Flattens a drawable into a Bitmap. A BitmapDrawable hands back its own bitmap. On API 26
         * and above, an adaptive icon is drawn background under foreground at the layer's
         * intrinsic size and then corner-rounded. Any other drawable type, or an exception while
         * drawing, yields null, which makes loadData fail the request.
         */
        public static Bitmap toBitmap(Drawable drawable) {
            try {
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                } else if (Build.VERSION.SDK_INT >= 26 && drawable instanceof AdaptiveIconDrawable) {
                    Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                    Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();
                    Drawable[] drr = new Drawable[2];
                    // A missing layer becomes a transparent one, so LayerDrawable always gets two
                    // non-null layers.
                    drr[0] = backgroundDr == null ? new ColorDrawable(Color.TRANSPARENT) : backgroundDr;
                    drr[1] = foregroundDr == null ? new ColorDrawable(Color.TRANSPARENT) : foregroundDr;
                    LayerDrawable layerDrawable = new LayerDrawable(drr);

                    int width = layerDrawable.getIntrinsicWidth();
                    int height = layerDrawable.getIntrinsicHeight();

                    // If the intrinsic width or height is zero or negative, createBitmap throws
                    // and the catch below returns null.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);
                    return roundBitmap(bitmap, DisplayUtil.dpToPx(20.0F));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Reads the icon from an APK that need not be installed. A path starting with "content" is
         * opened read-only and replaced by the /proc/self/fd path of its descriptor, so the
         * package manager can parse it by file name; the descriptor is closed in finally after
         * parsing. Returns null when the archive cannot be parsed, when an exception or
         * OutOfMemoryError occurs, or when no icon drawable is found.
         */
        public Bitmap loadApkIcon(String apkPath) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                PackageManager manager = QSApplication.instance.getPackageManager();
                String basePath = apkPath;
                if (apkPath.startsWith("content")) {
                    parcelFileDescriptor = QSApplication.instance.getContentResolver().openFileDescriptor(Uri.parse(apkPath), "r");
                    basePath = "/proc/self/fd/" + parcelFileDescriptor.getFd();
                }
                PackageInfo info = manager.getPackageArchiveInfo(basePath, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    // Pointing publicSourceDir at the archive makes getApplicationIcon load the
                    // icon from that archive's resources.
                    appInfo.publicSourceDir = basePath;
                    Drawable icon = manager.getApplicationIcon(appInfo);
                    if (icon != null) {
                        return toBitmap(icon);
                    }
                    Resources res = QSApplication.instance.getResources();
                    displayMetrics = res.getDisplayMetrics();
                    configuration = res.getConfiguration();
                    Class mClass = displayMetrics.getClass();
                    Class configurationClass = configuration.getClass();
                    Class resourcesClass = res.getClass();
                    String PATH_AssetManager = "android.content.res.AssetManager";
                    Class assetClass = Class.forName(PATH_AssetManager);
                    assetClass.getDeclaredMethod("addAssetPath", new Class[]{String.class});
                    resourcesClass.getConstructor(assetClass, mClass, configurationClass);
                    // No asset manager instance exists here, so this path always ends in the failure logged below
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                LinkLog.logException("ApkLoader", "load apk icon", e);
            } catch (OutOfMemoryError e) {
                // Decoding a large icon can exhaust memory; the method then logs a warning and
                // returns null, so the request fails through loadData.
                LinkLog.logWarn("ApkLoader", "outofmemory");
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}

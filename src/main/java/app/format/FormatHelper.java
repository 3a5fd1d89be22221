/*
 * Produces the bytes the sender serves to peers: a small download page naming the app, and a JPEG
 * thumbnail of an offered item loaded through Glide.
 */
package app.format;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.io.ByteArrayBuffer;
import app.transfer.core.TransferManager;
import cn.qshareapp.android.R;

/**
 * What the sender makes for others: the start page a browser gets from the data server, and the
 * thumbnail of an offered item from its note (the item's picture model: a path, a uri, "pkg:" or
 * "apk:").
 */
public class FormatHelper {
    public byte[] getPage() {
        String name = TransferManager.appContext.getString(R.string.app_name);
        // The app name goes into the markup as it is, and the result is encoded as UTF-8 to match
        // the meta charset; the link points at the path /quavito.apk.
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
                + "<h1>" + name + "</h1><p><a href=\"/quavito.apk\">Download " + name + "</a></p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Writes a small JPEG of the note's picture to out; nothing when it cannot be made. */
    public void format(String note, ByteArrayBuffer out) {
        try {
            // Blocks the calling thread for up to ten seconds while Glide decodes and crops the
            // picture to 128 by 128.
            Bitmap bitmap = Glide.with(TransferManager.appContext).asBitmap().load(note).centerCrop()
                    .submit(128, 128).get(10, TimeUnit.SECONDS);
            // Quality 80 on a scale of 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            // Any failure, the timeout included, ends here and out is reset, so the caller does
            // not get half a picture.
            out.reset();
        }
    }
}

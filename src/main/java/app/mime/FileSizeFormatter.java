package app.mime;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Sizes in words ("1.5 MB") and titles with a count ("Camera(12)").
 */
public class FileSizeFormatter {

    public static String format(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    public static String withCount(String title, int count) {
        return title + "(" + count + ")";
    }
}

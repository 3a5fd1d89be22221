/*
 * Fallback table of file extensions and their MIME types.
 */
package app.proxy;

/**
 * Extension to MIME type pairs, the fallback when MimeTypeMap does not know an extension.
 */
public class ColumnTypes {
    /**
     * Keys are lowercase extensions without the dot, each appearing once. Several extensions share
     * a type, such as htm and html, or jpg and jpeg.
     */
    public static final String[][] mimeTypes = {
            {"apk", "application/vnd.android.package-archive"},
            {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
            {"xml", "text/xml"}, {"json", "application/json"}, {"pdf", "application/pdf"},
            {"zip", "application/zip"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"webp", "image/webp"},
            {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"},
            {"aac", "audio/aac"}, {"flac", "audio/flac"}, {"m4a", "audio/mp4"},
            {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"},
            {"webm", "video/webm"}, {"avi", "video/x-msvideo"}, {"mov", "video/quicktime"},
    };
}

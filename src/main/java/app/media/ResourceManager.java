/*
 * Reads the device media database into TransferItem lists for display. loadFolders runs one query
 * for bucket ids and names, then one query per bucket, and returns Sections with the camera bucket
 * first and the rest ordered by item count. loadAudioTracks reads audio rows and re-decodes text
 * that looks like GB2312 bytes read as Latin-1. It then sorts by artist after guessing unknown
 * artists, or by a first letter taken from the title's pinyin initials. The bucket query helpers
 * hand back the open QueryResult unread, and folderInfo and loadFileInfos build items for
 * filesystem entries.
 */
package app.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.qshareapp.android.R;
import app.mime.FileOpener;
import app.mime.PinyinConverter;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that read MediaStore rows into TransferItem lists and groups. All fields are static
 * and shared by every caller.
 */
public class ResourceManager {

    public static String primaryStoragePath;
    public static String selectedTreeUri;
    /**
     * Folder names relative to external storage. getBucketHashes turns each one into a hash string
     * at the same index.
     */
    public final static String[] BUCKET_NAMES = new String[]{
            Environment.DIRECTORY_DCIM + "/Camera", Environment.DIRECTORY_DCIM
            + "/100ANDRO", Environment.DIRECTORY_DCIM + "/100MEDIA", "我的照片", "相机/照片", "相机"};

    /**
     * Holds each recent path once, in first-added order, while recentList keeps every addition,
     * repeats included, in call order.
     */
    public static LinkedHashSet<String> recentPaths = new LinkedHashSet<String>();
    public static List<String> recentList = new LinkedList<String>();

    /**
     * Adds to both recent collections inside one class-level lock, so a concurrent caller never
     * sees the path in only one of them through this method.
     */
    public static synchronized void addRecent(String path) {
        recentList.add(path);
        recentPaths.add(path);
    }

    /**
     * Builds one Section per image or video bucket that has at least one row above the size limit.
     * Step one maps bucket ids to names, step two queries each bucket separately, and step three
     * sorts the sections. Without read permission it returns an empty group with groupType 2 and
     * runs no query.
     */
    public static MediaGroup loadFolders(Context context, boolean isVideo) {
        String[] columnsToQuery;
        MediaGroup group = new MediaGroup();

        if (!hasStoragePermission(context)) {
            group.groupType = 2;
            return group;
        }

        MediaQueries.MediaUris uris;

        if (isVideo) {
            uris = MediaQueries.videoUris();
        } else {
            uris = MediaQueries.imageUris();
        }

        // Minimum size in bytes that a row must exceed, 10240 for images and 102400 for videos. It
        // is spliced as text into the where clause below.
        String fileSize = "10240";

        if (isVideo) {
            fileSize = "102400";
        }

        //get buckets
        MediaQueries.QueryResult dbResult = MediaQueries.queryMedia(context,
                uris, new String[]{"bucket_display_name", "bucket_id"}, null, null, null, true);

        // With no bucket rows there is nothing to list, so the group goes back with no sections.
        if (dbResult.isEmpty()) {
            return group;
        }

        HashMap<String, String> buckets = new HashMap<String, String>(); // id -> name
        String cameraBucketId = null;
        try {
            // Several rows share a bucket id, so later puts overwrite earlier ones. The last row
            // with either camera name decides cameraBucketId.
            while (dbResult.cursor.moveToNext()) {
                if ("Camera".equals(dbResult.cursor.getString(0)) || "相机".equals(dbResult.cursor.getString(0))) {
                    cameraBucketId = dbResult.cursor.getString(1); // id
                }

                buckets.put(dbResult.cursor.getString(1), dbResult.cursor.getString(0));
            }
        } finally {
            dbResult.close();
        }

        if (isVideo) {
            columnsToQuery = new String[]{
                    MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.TITLE, MediaStore.Video.Media.DURATION};
        } else {
            columnsToQuery = new String[]{
                    MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.TITLE};
        }

        //for each bucket list files
        for (String bucketId : buckets.keySet()) {
            // An empty id would leave "bucket_id=" with no value in the where clause, so such
            // buckets are skipped.
            if (TextUtils.isEmpty(bucketId)) {
                continue;
            }

            // Rows must exceed the size limit and belong to this bucket. They come back newest
            // datetaken first, and each section keeps that order.
            dbResult = MediaQueries.queryMedia(context, uris, columnsToQuery,
                    MediaStore.MediaColumns.SIZE + " > " + fileSize + " AND bucket_id=" + bucketId, null,
                    "datetaken DESC", false);

            if (dbResult.isEmpty()) {
                continue;
            }

            // A cursor that exists but holds zero rows is closed before the next bucket.
            if (dbResult.getCount() == 0) {
                dbResult.close();
                continue;
            }

            ArrayList<TransferItem> mediaList = new ArrayList<TransferItem>();
            int idColumn = dbResult.cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int displayNameColumn = dbResult.cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int dateColumn = dbResult.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            int sizeColumn = dbResult.cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            // Image queries leave DURATION out of their columns, so this index is -1 for images.
            // It is only read when isVideo is true.
            int durationColumn = dbResult.cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

            while (dbResult.cursor.moveToNext()) {
                String displayName = dbResult.cursor.getString(displayNameColumn);
                TransferItem mediaFile = new TransferItem(isVideo ? 1 : 3);
                // Any exception while reading a row is logged, and only that row is left out of
                // the section.
                try {
                    String id = String.valueOf(dbResult.cursor.getLong(idColumn));

                    String name = null;
                    // DISPLAY_NAME is preferred, and TITLE is read only when it is null. The
                    // chosen text fills both name and title.
                    if (displayName != null) {
                        name = mediaFile.name = displayName;
                    } else {
                        name = mediaFile.name = dbResult.cursor.getString(dbResult.cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                    }

                    mediaFile.title = name;

                    if (isVideo) {
                        mediaFile.duration = dbResult.cursor.getLong(durationColumn);
                    }

                    mediaFile.size = dbResult.cursor.getLong(sizeColumn);

                    mediaFile.timestamp = dbResult.cursor.getLong(dateColumn);
                    // Values below 10^12 are taken as seconds and scaled to milliseconds, e.g.
                    // 1600000000 becomes 1600000000000. Larger values are kept as they are.
                    if (mediaFile.timestamp < 1000000000000l)
                        mediaFile.timestamp *= 1000l;
                    // The item URI is the collection URI the cursor came from, with the row id
                    // appended as a last path segment.
                    mediaFile.uri = Uri.withAppendedPath(dbResult.uri, id);
                    // Both fields hold the content URI string.
                    mediaFile.fileName = mediaFile.path = mediaFile.uri.toString();

                    mediaList.add(mediaFile);
                } catch (Exception e) {
                    Log.e("ResourceManager", "gl exception:", e);
                }
            }

            // A bucket whose rows all failed or were filtered out produces no section.
            if (mediaList.size() > 0) {
                Section section = new Section();
                section.visible = true;
                // label keeps the raw bucket id for the camera check in the sort. title shows the
                // bucket name with the item count, e.g. "Camera(12)" for twelve items.
                section.label = bucketId;
                section.title = buckets.get(section.label) + "(" + mediaList.size() + ")";
                section.items = mediaList;
                group.sections.add(section);
            }

            dbResult.close();
        }

        // Copied into a final local so the anonymous comparator below can capture it.
        final String cameraId = cameraBucketId;

        // Bucket ids are unique, so at most one section matches cameraId. A null cameraId matches
        // none. The size difference cannot overflow because both sizes are non-negative ints.
        Collections.sort(group.sections, new Comparator<Section>() {

            @Override
            public int compare(Section lhs, Section rhs) {
                if (lhs.label.equals(cameraId)) {
                    return -1;
                }
                if (rhs.label.equals(cameraId)) {
                    return 1;
                }
                return rhs.items.size() - lhs.items.size();//根据相册中的总数进行排序，数量多的就排在前面了
            }
        });

        return group;
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked. loadFolders returns early when this is false, while
     * loadAudioTracks does not call it.
     */
    public static boolean hasStoragePermission(Context context) {
        return PermissionChecker.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * True when every character of the string has a GB2312 encoding. A new encoder is created per
     * call.
     */
    public static boolean isGb2312Encodable(String string) {
        return Charset.forName("GB2312").newEncoder().canEncode(string);
    }

    /**
     * True when every character lies in ISO-8859-1, that is, at or below U+00FF.
     */
    public static boolean isLatin1Encodable(String string) {
        return Charset.forName("ISO-8859-1").newEncoder().canEncode(string);
    }

    /**
     * Turns each char of the string into one ISO-8859-1 byte and decodes that byte sequence as
     * GB2312, so pairs of Latin-1 chars become one Chinese character. Callers use it only for text
     * that fits Latin-1 but not GB2312. If either charset is unsupported, the input comes back
     * unchanged.
     */
    public static String decodeGb2312(String value) {
        String converted = value;
        try {
            converted = new String(value.getBytes("ISO-8859-1"), "gb2312");
        } catch (UnsupportedEncodingException ignored) {
        }

        return converted;
    }

    /**
     * 获取音乐列表
     */

    public static ArrayList<TransferItem> loadAudioTracks(Context context, boolean byArtist) {
        // Reads audio rows larger than 1024000 bytes. With byArtist, rows arrive ordered by
        // ARTIST, unknown artists are filled from guesses, and the list is sorted on the artist
        // text held in thumbnail. Otherwise rows arrive by TITLE_KEY, each item gets a one-letter
        // subtitle from its title's pinyin initials, and the list is sorted on that letter. The
        // cursor is closed before either sorting path runs.
        ArrayList<TransferItem> filelist;
        ArrayList<String> artistlist;
        TransferItem mediafile;
        int index;
        String id, name, title, columns[], orderby, artist, album;
        long albumId, duration;
        Uri audioUri, audioUriSdcard;
        ContentResolver resolver;
        Cursor cursor;
        MediaQueries.QueryResult result;

        if (byArtist) {
            orderby = MediaStore.Audio.Media.ARTIST;
        } else {
            orderby = MediaStore.Audio.Media.TITLE_KEY + " ASC";
        }

        columns = new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        String[] sizeArgs = new String[1];
        sizeArgs[0] = "1024000";
        // Above API level P, the collection named "external" is queried first, with
        // EXTERNAL_CONTENT_URI as the fallback. On P and lower, only EXTERNAL_CONTENT_URI is
        // queried.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            audioUri = MediaStore.Audio.Media.getContentUri("external");
            audioUriSdcard = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            audioUriSdcard = null;
        }
        result = new MediaQueries.QueryResult();
        // result.uri always names the collection the cursor came from, so item URIs built below
        // match their rows.
        result.uri = audioUri;
        resolver = context.getContentResolver();
        cursor = null;
        try {
            // A query that throws leaves cursor null. That triggers the fallback below or, failing
            // that, the empty result.
            cursor = resolver.query(audioUri, columns, MediaStore.MediaColumns.SIZE + " > ?", sizeArgs, orderby);
        } catch (Exception e) {

        }
        if (cursor == null && audioUriSdcard != null) {
            result.uri = audioUriSdcard;
            resolver = context.getContentResolver();
            try {
                cursor = resolver.query(audioUriSdcard, columns, MediaStore.MediaColumns.SIZE + " > ?", sizeArgs, orderby);
            } catch (Exception e) {

            }
        }
        result.cursor = cursor;
        // No cursor or no rows gives a new empty list, not null.
        if (result.isEmpty()) {
            Log.e("ResourceManager", "found no music");
            return new ArrayList<TransferItem>();
        }
        int idColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int nameColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int dateColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int sizeColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int albumColumn = result.cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int albumIdColumn = result.cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int artistColumn = result.cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int durationColumn = result.cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int titleColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        filelist = new ArrayList<TransferItem>();
        artistlist = new ArrayList<String>();
        // An exception anywhere in the block below is logged and drops only the current row; the
        // loop goes on with the next one.
        while (result.cursor.moveToNext()) {
            name = result.cursor.getString(nameColumn);
            mediafile = new TransferItem(2);
            try {
                album = result.cursor.getString(albumColumn);
                artist = result.cursor.getString(artistColumn);
                title = result.cursor.getString(titleColumn);
                albumId = result.cursor.getLong(albumIdColumn);
                duration = result.cursor.getLong(durationColumn);
                if (album != null) {
                    // Text that fits Latin-1 but not GB2312 is treated as GB2312 bytes shown as
                    // Latin-1 and re-decoded. Album, artist and title all go through the same
                    // test.
                    if (isLatin1Encodable(album) && !isGb2312Encodable(album)) {
                        album = decodeGb2312(album);
                    }
                }

                if (artist != null) {
                    if (isLatin1Encodable(artist) && !isGb2312Encodable(artist)) {
                        artist = decodeGb2312(artist);
                    }
                } else {
                    // A null artist becomes an empty string, so thumbnail is non-null for the
                    // contains, toLowerCase and sorting calls below.
                    artist = "";
                }

                mediafile.thumbnail = artist; //artist/author as thumbnail for filter
                mediafile.duration = duration;

                if (isLatin1Encodable(title) && !isGb2312Encodable(title)) {
                    title = decodeGb2312(title);
                }
                mediafile.title = title;

                // Artist text that still holds "??" after decoding is set to "<unknown>". That
                // makes it a target for the guessing passes in artist mode.
                if (mediafile.thumbnail.contains("??")) { //can't be displayed
                    mediafile.thumbnail = "<unknown>";
                }

                id = String.valueOf(result.cursor.getLong(idColumn));
                // Falls back to the possibly re-decoded title when DISPLAY_NAME is null.
                if (name != null) {
                    name = mediafile.name = name;
                } else {
                    name = mediafile.name = mediafile.title;
                }
                mediafile.size = result.cursor.getLong(sizeColumn);
                mediafile.timestamp = result.cursor.getLong(dateColumn);
                // Same seconds-to-milliseconds rule as in loadFolders.
                if (mediafile.timestamp < 1000000000000l)
                    mediafile.timestamp *= 1000l;
                mediafile.uri = Uri.withAppendedPath(result.uri, id);
                mediafile.path = mediafile.uri.toString();
                // status carries a drawable resource id for the music icon.
                mediafile.status = R.drawable.web_music;

                if (byArtist) {
                    // Collects each distinct artist in lower case, in first-seen order. The
                    // guessing passes accept only names found in this list.
                    if (!artistlist.contains(mediafile.thumbnail.toLowerCase())) {
                        artistlist.add(mediafile.thumbnail.toLowerCase());
                    }
                }
                filelist.add(mediafile);

            } catch (Exception e) {
                Log.e("ResourceManager", "exception:", e);
            }
        }

        result.close();
        // Artist mode returns here and never sets subtitles.
        if (byArtist) {
            // Three passes call guessArtist on the item name with the flag pairs (false,false),
            // (true,false) and (true,true). Each pass touches only items still marked unknown or
            // undefined, so a guess from an earlier pass is never replaced. A guess is kept only
            // when it matches, ignoring case, an artist already read from the rows, and it is
            // stored as returned.
            if (filelist.size() != 0) {
                //对未知的artist，进行重新匹配
                for (index = 0; index < filelist.size(); ++index) {
                    mediafile = filelist.get(index);
                    if ("<unknown>".equalsIgnoreCase(mediafile.thumbnail) || "<Undefined>".equalsIgnoreCase(mediafile.thumbnail)) {
                        title = FileOpener.guessArtist(mediafile.name, false, false);
                        if (title != null && artistlist.contains(title.toLowerCase())) {
                            mediafile.thumbnail = title;
                        }
                    }
                }

                for (index = 0; index < filelist.size(); ++index) {
                    mediafile = filelist.get(index);
                    if ("<unknown>".equalsIgnoreCase(mediafile.thumbnail) || "<Undefined>".equalsIgnoreCase(mediafile.thumbnail)) {
                        title = FileOpener.guessArtist(mediafile.name, true, false);
                        if (title != null && artistlist.contains(title.toLowerCase()))
                            mediafile.thumbnail = title;
                    }
                }

                for (index = 0; index < filelist.size(); ++index) {
                    mediafile = filelist.get(index);
                    if ("<unknown>".equalsIgnoreCase(mediafile.thumbnail) || "<Undefined>".equalsIgnoreCase(mediafile.thumbnail)) {
                        title = FileOpener.guessArtist(mediafile.name, true, true);
                        if (title != null && artistlist.contains(title.toLowerCase())) {
                            mediafile.thumbnail = title;
                        }
                    }
                }
                // The Collator path is chosen only when the default locale language is "zh";
                // otherwise artists compare by code units.
                boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
                Collections.sort(filelist, new NameComparator(isChinese));
            }
            return filelist;
        }

        String pinyin;
        HashMap<String, String> hashMap;

        PinyinConverter pinyinConverter;
        // Creates the shared PinyinConverter on first use under its class lock, so concurrent
        // callers share a single instance.
        synchronized (PinyinConverter.class) {
            if (PinyinConverter.instance == null) {
                PinyinConverter.instance = new PinyinConverter();
            }
            pinyinConverter = PinyinConverter.instance;
        }

        // Items with an empty name, or with an empty title that leaves hashMap null, get no letter
        // here and fall through to the "[" default below.
        for (TransferItem sysfile : filelist) {
            if (!TextUtils.isEmpty(sysfile.name)) {
                String sourceTitle = sysfile.title;
                if (TextUtils.isEmpty(sourceTitle)) {
                    hashMap = null;
                } else {
                    String lower = sourceTitle.toLowerCase();
                    // Only the first entry of hashMap is read later. With an empty phraseMap every
                    // reading combination is built; otherwise one reading per character is chosen
                    // from context.
                    if (PinyinConverter.phraseMap.size() == 0) {
                        // no phrase table: list every reading of the first polyphonic characters
                        LinkedHashMap<String, String> combinations = new LinkedHashMap<String, String>();
                        // fullList and initialList grow in step, so index j in each holds the same
                        // choice of readings.
                        ArrayList<StringBuilder> fullList = new ArrayList<StringBuilder>();
                        ArrayList<StringBuilder> initialList = new ArrayList<StringBuilder>();
                        fullList.add(new StringBuilder());
                        initialList.add(new StringBuilder());
                        int expanded = 0;
                        for (int i = 0; i < lower.length(); i++) {
                            char c = lower.charAt(i);
                            // Only Han characters in this range are looked up. One with no
                            // readings adds nothing to either string.
                            if (c >= '\u4e00' && c <= '\u9fe5') {
                                ArrayList<String> readings = (ArrayList<String>) pinyinConverter.getPinyins(c);
                                if (readings.size() > 0) {
                                    // Polyphonic characters branch while expanded is 0 to 4, so at
                                    // most five characters multiply the list. Later polyphones and
                                    // single-reading characters append readings.get(0) to every
                                    // entry. E.g. two characters with two readings each give 2 × 2
                                    // = 4 spellings.
                                    if (readings.size() != 1 && expanded <= 4) {
                                        ArrayList<StringBuilder> newFullList = new ArrayList<StringBuilder>();
                                        ArrayList<StringBuilder> newInitialList = new ArrayList<StringBuilder>();
                                        for (int j = 0; j < fullList.size(); j++) {
                                            for (String reading : readings) {
                                                newFullList.add(new StringBuilder(fullList.get(j)).append(reading));
                                                newInitialList.add(new StringBuilder(initialList.get(j))
                                                        .append(reading.charAt(0)));
                                            }
                                        }
                                        fullList.clear();
                                        fullList.addAll(newFullList);
                                        initialList.clear();
                                        initialList.addAll(newInitialList);
                                        expanded++;
                                    } else {
                                        for (int j = 0; j < fullList.size(); j++) {
                                            fullList.get(j).append(readings.get(0));
                                            initialList.get(j).append(readings.get(0).charAt(0));
                                        }
                                    }
                                }
                            } else {
                                // Characters outside the Han range are copied unchanged into both
                                // the spellings and the initials.
                                for (int j = 0; j < fullList.size(); j++) {
                                    fullList.get(j).append(c);
                                    initialList.get(j).append(c);
                                }
                            }
                        }
                        // LinkedHashMap keeps creation order, so the first entry uses each
                        // character's first reading. Identical full spellings collapse into a
                        // single key.
                        for (int i = 0; i < fullList.size(); i++) {
                            combinations.put(fullList.get(i).toString(), initialList.get(i).toString());
                        }
                        hashMap = combinations;
                    } else {
                        hashMap = new HashMap<String, String>();
                        StringBuilder full = new StringBuilder();
                        StringBuilder initials = new StringBuilder();
                        for (int i = 0; i < lower.length(); i++) {
                            char c = lower.charAt(i);
                            if (c >= '\u4e00' && c <= '\u9fe5') {
                                ArrayList<String> readings = (ArrayList<String>) pinyinConverter.getPinyins(c);
                                if (readings.size() > 0) {
                                    if (readings.size() != 1) {
                                        // polyphone: pick the reading whose phrases contain the surrounding text
                                        int length = lower.length();
                                        boolean found = false;
                                        // Windows are tried in this order: the three and two
                                        // characters starting at i, the three ending at i, the two
                                        // ending at i, and the three centred on i. The first
                                        // reading whose phrase list holds any of these windows
                                        // wins.
                                        for (int j = 0; j < readings.size() && !found; j++) {
                                            String reading = readings.get(j);
                                            // A reading with "u:" is looked up and appended in its
                                            // "v" form.
                                            if (reading.contains("u:")) {
                                                reading = reading.replace("u:", "v");
                                            }
                                            List<String> words = PinyinConverter.phraseMap.get(reading);
                                            if (words != null
                                                    && ((i + 3 <= length && words.contains(lower.substring(i, i + 3)))
                                                    || (i + 2 <= length && words.contains(lower.substring(i, i + 2)))
                                                    || (i - 2 >= 0 && i + 1 <= length
                                                    && words.contains(lower.substring(i - 2, i + 1)))
                                                    || (i - 1 >= 0 && i + 1 <= length
                                                    && words.contains(lower.substring(i - 1, i + 1)))
                                                    || (i - 1 >= 0 && i + 2 <= length
                                                    && words.contains(lower.substring(i - 1, i + 2))))) {
                                                TextAppender.appendWithInitial(full, reading, 0, initials);
                                                found = true;
                                            }
                                        }
                                        // Second chance: a reading whose phrase list contains the
                                        // character on its own. Failing that, the first reading is
                                        // appended as given, without the "v" rewrite.
                                        if (!found) {
                                            for (int j = 0; j < readings.size() && !found; j++) {
                                                String reading = readings.get(j);
                                                if (reading.contains("u:")) {
                                                    reading = reading.replace("u:", "v");
                                                }
                                                List<String> words = PinyinConverter.phraseMap.get(reading);
                                                if (words != null && words.contains(String.valueOf(c))) {
                                                    TextAppender.appendWithInitial(full, reading, 0, initials);
                                                    found = true;
                                                }
                                            }
                                            if (!found) {
                                                full.append(readings.get(0));
                                                initials.append(readings.get(0).charAt(0));
                                            }
                                        }
                                        // Skips the single-reading append below, since the
                                        // polyphone path has already appended a reading.
                                        continue;
                                    }
                                    full.append(readings.get(0));
                                    initials.append(readings.get(0).charAt(0));
                                }
                            } else {
                                full.append(c);
                                initials.append(c);
                            }
                        }
                        // A single-entry map, so the code below reads both branches the same way.
                        hashMap.put(full.toString(), initials.toString());
                    }
                }
                if (hashMap != null && hashMap.size() > 0) {
                    // Takes the initials from the first entry, then trims them, upper-cases them
                    // and strips the listed punctuation. The first remaining character decides the
                    // letter, e.g. initials "zg" give "ZG" and subtitle "Z".
                    pinyin = hashMap.values().iterator().next().trim().toUpperCase()
                            .replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026&amp;*\uff08\uff09\u2014\u2014+|{}\u300a\u300b\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f|-]", "");
                    if (!TextUtils.isEmpty(pinyin)) {
                        char c = pinyin.charAt(0);
                        // Only A to Z becomes a subtitle. A leading digit or other character
                        // leaves it unset.
                        if (c >= 'A' && c <= 'Z')
                            sysfile.subtitle = String.valueOf(c);
                    }
                }
            }
            if (TextUtils.isEmpty(sysfile.subtitle)) { //no latin
                // '[' comes right after 'Z' in code-unit order, so InitialComparator places these
                // items after every lettered one.
                sysfile.subtitle = "[";
            }
        }

        // Collections.sort is stable, so items sharing a letter keep the TITLE_KEY order from the
        // query.
        Collections.sort(filelist, new InitialComparator());

        return filelist;
    }

    /**
     * Hashes the lower-cased path of each BUCKET_NAMES entry under external storage with
     * String.hashCode. E.g. ".../DCIM/Camera" becomes the hash of ".../dcim/camera", and a
     * negative hash keeps its minus sign in the string.
     */
    public static String[] getBucketHashes() {
        String[] hashes = new String[BUCKET_NAMES.length];
        int i = 0;
        for (String bucketName : BUCKET_NAMES) {
            int hash = (Environment.getExternalStorageDirectory().getPath() + "/" + bucketName).toLowerCase().hashCode();
            hashes[i] = String.valueOf(hash);
            i++;
        }
        return hashes;
    }

    public static MediaQueries.QueryResult queryImageByBuckets(String[] bucketIds, Context context) {
        String[] columns = new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.TITLE, MediaStore.Images.Media.DATE_TAKEN};

        // Images above 10240 bytes in any of the listed buckets. The ids go into an IN list
        // through joinWithComma, so bucketIds must hold at least one id.
        String where = MediaStore.MediaColumns.SIZE + " > 10240" +
                " AND " + MediaStore.Images.Media.BUCKET_ID + " IN (" + joinWithComma(bucketIds) + ")";

        // Unlike loadFolders, this returns the query result without reading or closing it.
        return MediaQueries.queryMedia(context, MediaQueries.imageUris(),
                columns, where, null, "datetaken DESC", false);
    }

    /**
     * Builds items for the given paths. Lookups that return null are dropped, folders get the
     * folder icon, and files get an icon chosen from their name.
     */
    public static ArrayList<TransferItem> loadFileInfos(Context context, List<String> paths) {
        ArrayList<TransferItem> fileItems = new ArrayList<TransferItem>();
        for (String path : paths) {
            TransferItem ffile = DocumentUtils.queryFileInfo(path, context);
            if (ffile != null) {
                if (ffile.isFolder) {
                    ffile.status = R.drawable.web_folder;
                } else {
                    ffile.status = getFileIcon(ffile.name);
                }

                fileItems.add(ffile);
            }
        }
        Collections.sort(fileItems, new FolderFirstComparator(true));
        return fileItems;
    }

    /**
     * Describes a directory as an item whose size counts its entries that do not start with a dot.
     * File.list returns null when the path is not a directory or cannot be read, which gives size
     * 0. The timestamp is fixed at 0.
     */
    public static TransferItem folderInfo(File file) {
        TransferItem ffile = new TransferItem(6);
        ffile.title = ffile.name = file.getName();
        ffile.isFolder = true;
        String path = file.getPath();
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.startsWith(".");
            }
        });

        ffile.size = files != null ? files.length : 0;
        ffile.timestamp = 0;
        // For folders, path carries the filesystem path.
        ffile.path = path;
        ffile.uri = Uri.fromFile(file);
        return ffile;
    }

    /**
     * FileOpener type codes 3, 2, 1 and 12 map to the image, video, music and apk icons. Any other
     * code gets the generic file icon.
     */
    public static int getFileIcon(String fileName) {
        int type = FileOpener.getFileType(fileName);
        if (type == 3) {
            return R.drawable.web_image;
        } else if (type == 2) {
            return R.drawable.web_video;
        } else if (type == 1) {
            return R.drawable.web_music;
        } else if (type == 12) {
            return R.drawable.web_apk;
        }
        return R.drawable.web_file;

    }

    public static MediaQueries.QueryResult queryVideoByBuckets(String[] bucketIds, Context context) {
        String[] columns = new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE,
                MediaStore.MediaColumns.TITLE, "datetaken", MediaStore.Video.Media.DURATION};
        // With null or empty bucketIds this matches every video above 102400 bytes. Given ids
        // narrow it to those buckets.
        String limit = MediaStore.Video.Media.SIZE + " > 102400";
        if (bucketIds != null && bucketIds.length > 0) {
            limit += " AND " + MediaStore.Video.Media.BUCKET_ID +
                    " IN (" + joinWithComma(bucketIds) + ")";
        }

        return MediaQueries.queryMedia(context, MediaQueries.videoUris(),
                columns, limit, null, "datetaken DESC", false);

    }


    /**
     * Joins the ids with commas and no quotes, e.g. {"1","2"} gives "1,2". An empty array makes
     * deleteCharAt(-1) throw StringIndexOutOfBoundsException.
     */
    public static String joinWithComma(String[] bucketIds) {
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < bucketIds.length; i++) {
            stringbuilder.append(bucketIds[i]);
            stringbuilder.append(",");
        }
        stringbuilder.deleteCharAt(stringbuilder.length() - 1);

        return stringbuilder.toString();
    }
}

package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The host's MediaStore (authority "media") for tests: images, video and audio rows in one SQLite
 * table, queried with the caller's projection, selection and order as a device's provider does,
 * "distinct=true" included. Register it with Robolectric.setupContentProvider(FakeMediaStore.class,
 * "media") and insert rows through the ContentResolver.
 */
public class FakeMediaStore extends ContentProvider {
    public SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT, title TEXT,"
                + " title_key TEXT, _size INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, duration INTEGER, artist TEXT, album TEXT, album_id INTEGER)");
        return true;
    }

    /** 1 images, 2 audio, 3 video, from external/<kind>/media. */
    public static int mediaType(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return "images".equals(kind) ? 1 : "audio".equals(kind) ? 2 : 3;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
        builder.appendWhere("media_type=" + mediaType(uri));
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("media_type", mediaType(uri));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Runs MediaStore queries for images or videos with one fallback. Above Android P, imageUris and
 * videoUris pick the external-volume URI, with the legacy EXTERNAL_CONTENT_URI as the fallback. On
 * P and below the legacy URI is used alone. queryMedia tries the primary URI and treats any
 * exception as a null cursor. It then retries the fallback when one exists. The returned
 * QueryResult records which URI produced the cursor and holds it, so the caller must call close.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class MediaQueries {
	public static class QueryResult {
		public Cursor cursor;
		public Uri uri;

		public void close() {
			if (cursor != null)
				cursor.close();
		}

		public int getCount() {
			if (cursor != null)
				return cursor.getCount();
			return 0;
		}

		public boolean isEmpty() {
			// Empty means there is no cursor at all. A cursor with zero rows is not empty here,
			// though getCount returns 0 for both.
			return cursor == null;
		}
	}

	public static class MediaUris {
		public Uri contentUri;
		public Uri externalUri;
	}

	public static MediaUris imageUris() {
		MediaUris uris = new MediaUris();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			uris.contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
			uris.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else {
			uris.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		return uris;
	}

	public static MediaUris videoUris() {
		MediaUris uris = new MediaUris();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			uris.contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
			uris.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			uris.contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		return uris;
	}

	public static QueryResult queryMedia(Context context,
	                                     MediaUris uris,
	                                     String[] projection,
	                                     String selection,
	                                     String[] selectionArgs,
	                                     String sortOrder, boolean distinct) {
		QueryResult result = new QueryResult();
		Cursor cursor = null;
		result.uri = uris.contentUri;
		ContentResolver contentResolver = context.getContentResolver();
		// Distinct results are requested through a distinct=true query parameter on the URI, not
		// through the query call.
		Uri uri = distinct ? uris.contentUri.buildUpon().appendQueryParameter("distinct", "true").build() : uris.contentUri;
		try {
			cursor = contentResolver.query(uri,
					projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			cursor = null;
		}
		// Only a null cursor triggers the fallback, whether from an exception or a provider
		// returning null; a cursor with zero rows is kept.
		if (cursor == null && uris.externalUri != null) {
			result.uri = uris.externalUri;
			contentResolver = context.getContentResolver();
			uri = distinct ? uris.externalUri == null ? null : uris.externalUri.buildUpon().appendQueryParameter("distinct", "true").build() : uris.externalUri;
			try {
				cursor = contentResolver.query(uri,
						projection, selection, selectionArgs, sortOrder);
			} catch (Exception e) {
				cursor = null;
			}
		}
		result.cursor = cursor;
		return result;
	}
}

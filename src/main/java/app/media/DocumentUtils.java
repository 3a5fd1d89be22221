/*
 * Helpers for Storage Access Framework documents. closeQuietly rethrows runtime exceptions and
 * swallows checked ones. countChildren counts the direct children of a tree document.
 * queryFileInfo reads a document's MIME type, name, modification time and size into a TransferItem
 * of type 6, using countChildren for folders. A failed query yields 0 or null instead of an
 * exception.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

public class DocumentUtils {
	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public static int countChildren(Uri uri, Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor c = null;
		try {
			c = resolver.query(childrenUri, new String[]{
					DocumentsContract.Document.COLUMN_DOCUMENT_ID
			}, null, null, null);
			// A null cursor makes getCount throw, and the catch turns that into 0, the same as any
			// query failure.
			return c.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			DocumentUtils.closeQuietly(c);
		}
	}

	//only support saf documents
	public static TransferItem queryFileInfo(String filePath, Context context) {
		Cursor cursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse(filePath);
		try {
			cursor = contentResolver.query(uri, new String[]{
					DocumentsContract.Document.COLUMN_MIME_TYPE,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_LAST_MODIFIED,
					DocumentsContract.Document.COLUMN_SIZE
			}, null, null, null);
			// Only the first row is read; an empty result falls through to the final null.
			if (cursor.moveToFirst()) {
				TransferItem item = new TransferItem(6);
				// Column indexes follow the projection order: 0 is the MIME type, 1 the display
				// name, 2 last modified, 3 the size.
				item.name = item.title = cursor.getString(1);
				item.isFolder = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0));
				if (item.isFolder) {
					// For a folder, size holds the number of children, not bytes.
					item.size = countChildren(uri, context);
				} else {
					item.size = cursor.getLong(3);
				}
				item.timestamp = cursor.getLong(2);
				item.uri = Uri.parse(filePath);
				item.path = filePath;
				return item;
			}
		} catch (Exception e) {
			return null;
		} finally {
			DocumentUtils.closeQuietly(cursor);
		}
		return null;
	}
}

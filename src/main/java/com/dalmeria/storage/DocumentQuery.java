/*
 * Answers questions about one document by asking its provider, through the ContentResolver, for
 * that document's columns. A failed query answers false or null, as DocumentsHelper's failures do.
 */
package com.dalmeria.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

class DocumentQuery {

    /**
     * Both parts must hold: the URI grant, and a non-empty MIME type returned by the provider for
     * that document.
     */
    public static boolean canRead(Context context, Uri uri) {
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED
                && !TextUtils.isEmpty(queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    /**
     * Any non-null document id counts as existing, while a failed or empty query gives false.
     */
    public static boolean exists(Context context, Uri uri) {
        return queryString(context, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    public static String getName(Context context, Uri uri) {
        return queryString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    /**
     * The constant is the receiver of equals, so a null type simply gives false.
     */
    public static boolean isDirectory(Context context, Uri uri) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    /**
     * Only the one column is requested. Null comes back for a null cursor, no rows or a null
     * value, and also after a logged exception. try-with-resources closes the cursor on every
     * path.
     */
    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        }
        return null;
    }
}

/*
 * Wraps DocumentsContract calls for TreeDocument: creating a child file or directory under a
 * parent URI, and listing a directory's children as tree-scoped document URIs. Failures are
 * swallowed and show up as a null URI or a shorter or empty array, so callers check results rather
 * than catch exceptions.
 */
package com.dalmeria.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for accessing features in a {@link DocumentsContract} document.
 */
class DocumentsHelper {
    /**
     * Create a new directory with the given name
     *
     * @param displayName The name of the directory to create.
     * @return A new immutable document representing the directory that was just
     * created, or null if it could not be created.
     */
    public static Uri createDirectory(Context context, Uri uri, String displayName)
        {
        // MIME_TYPE_DIR is what makes the provider create a folder instead of a file.
        return createDocument(context,uri,DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        }

    /**
     * Create a new document with the given MIME type and display name.
     *
     * @param mimeType    MIME type for new document.
     * @param displayName Name of new document.
     * @return Newly created document, or {@code null} if failed.
     */
    public static Uri createDocument(Context context, Uri uri, String mimeType, String displayName) {
        try
            {
            // Any exception, including a FileNotFoundException from the provider or a
            // SecurityException from a missing grant, is turned into null.
            return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            }
        catch (Exception e)
            {
            return null;
            }
    }

    /**
     * Closes the given resource, rethrowing runtime exceptions and ignoring
     * checked ones.
     */
    private static void closeQuietly(AutoCloseable closeable)
        {
        if (closeable != null) {

            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {

            }
        }
    }
    

    /**
     * Queries the provider for the children of uri's document, asking only for the document id
     * column. Each child is rebuilt as a document URI within the same tree, so it stays covered by
     * that tree's grant. A failed query is logged, and the method returns whatever URIs were
     * collected before the failure, often none.
     */
    public static Uri[] listChildUris(Context context, Uri uri) {

        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));

        Cursor c = null;
        List<Uri> results = new ArrayList<>();
        try {
            c = resolver.query(childrenUri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null,
                    null);
            // ContentResolver.query can return null; the resulting NullPointerException is caught
            // below and yields an empty array.
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                        documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            // Closing in finally releases the cursor on both paths, and closeQuietly accepts a
            // null c.
            closeQuietly(c);
        }

        return results.toArray(new Uri[results.size()]);
    }
}

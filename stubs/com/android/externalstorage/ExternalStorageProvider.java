/*
 * Stand-in for the Android system's documents provider of the primary volume
 * (com.android.externalstorage.documents), which Robolectric does not have. It serves the files
 * under Environment.getExternalStorageDirectory() as documents with ids primary:<relative path>:
 * a document's columns and a folder's children through query, createDocument and deleteDocument
 * through call, and the file's contents through openFile. It is registered by whoever plays the
 * device's part (Robolectric.setupContentProvider), never by the app's manifest. It does not check
 * folder grants and gives a new document the name asked for, without making it unique.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary:";
    /**
     * The real provider's default projection also includes flags and last-modified columns; rows
     * in this stub carry only these four, so a caller asking for COLUMN_FLAGS finds no such
     * column.
     */
    private static final String[] DEFAULT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileFor(String documentId) {
        String relative = documentId.substring(ROOT_ID.length());
        File root = Environment.getExternalStorageDirectory();
        return relative.isEmpty() ? root : new File(root, relative);
    }

    private static String idFor(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        return ROOT_ID + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_COLUMNS);
        File file = fileFor(DocumentsContract.getDocumentId(uri));
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                }
            }
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, idFor(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        File file = fileFor(DocumentsContract.getDocumentId(uri));
        if ("android:createDocument".equals(method)) {
            File child = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? child.mkdirs() || child.isDirectory() : child.createNewFile() || child.isFile();
                if (!made) {
                    throw new IllegalStateException("Failed to create " + child);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, idFor(child))
                    : DocumentsContract.buildDocumentUri(AUTHORITY, idFor(child)));
            return out;
        } else if ("android:deleteDocument".equals(method)) {
            if (!deleteAll(file)) {
                throw new IllegalStateException("Failed to delete " + file);
            }
            return null;
        }
        return super.call(method, arg, extras);
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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

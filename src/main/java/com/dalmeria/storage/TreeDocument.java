/*
 * Implements DocumentAccess for a document addressed by a tree-scoped content URI, delegating
 * creation and listing to DocumentsHelper and metadata queries to DocumentQuery. Every child it
 * creates or lists is a new TreeDocument sharing the same context, so all of them stay within the
 * original tree grant.
 */
package com.dalmeria.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Represents a file that can be accessed using the Storage Access
 * Framework.
 */
class TreeDocument extends DocumentAccess {
    private Context context;
    private Uri uri;

    /**
     * The URI must be a tree-based document URI, because listChildUris derives the child query
     * from its tree and document id.
     */
    TreeDocument(DocumentAccess parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }


    @Override
    public DocumentAccess createDirectory(String displayName) {
        Uri result = DocumentsHelper.createDirectory(context, uri, displayName);
        // A null from DocumentsHelper means creation failed, and it is passed on as null rather
        // than wrapped.
        return result != null ? new TreeDocument(this, context, result) : null;
    }

    @Override
    public DocumentAccess createFile(String mimeType, String displayName) {
        Uri result = DocumentsHelper.createDocument(context, uri, mimeType, displayName);
        return result != null ? new TreeDocument(this, context, result) : null;
    }

    @Override
    public boolean canRead() {
        return DocumentQuery.canRead(context, uri);
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        return DocumentQuery.exists(context, uri);
    }

    @Override
    public String getName() {
        return DocumentQuery.getName(context, uri);
    }

    @Override
    public Uri getUri() {
        // Returns the stored URI without a query. The other getters call DocumentQuery each time,
        // and nothing is cached here.
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return DocumentQuery.isDirectory(context, uri);
    }

    @Override
    public DocumentAccess[] listFiles() {

        // An empty array results both for an empty folder and for a failed query, so callers
        // cannot tell the two apart from the result.
        Uri[] uris = DocumentsHelper.listChildUris(context, uri);
        DocumentAccess[] result = new DocumentAccess[uris.length];
        for (int i = 0; i < uris.length; i++) {
            Uri docUri = uris[i];
            result[i] = new TreeDocument(this, context, docUri);
        }
        return result;
    }

}

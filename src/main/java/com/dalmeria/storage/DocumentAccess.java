/*
 * Defines an abstract handle for a Storage Access Framework document, with creation, lookup,
 * permission and listing operations that subclasses carry out through a content URI. fromTreeUri
 * is the entry point: on API 21 and above it turns a tree URI into a TreeDocument for that tree's
 * root document. findFile is built only on listFiles and getName, so it works unchanged for any
 * subclass.
 */
package com.dalmeria.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Base class for documents accessed through the Storage Access Framework.
 */
public abstract class DocumentAccess
    {

    /**
     * The parent argument is accepted but never stored, so a document keeps no link back to the
     * one that created or listed it.
     */
    DocumentAccess(DocumentAccess parent)
        {
        }

    /**
     * Create a new directory as a child of this document.
     *
     * @param displayName The name of the directory to create.
     * @return A new immutable document representing the directory that was just
     * created, or null if it could not be created.
     */
    public abstract DocumentAccess createDirectory(String displayName);

    /**
     * Create a new empty document as a child of this document.
     *
     * @param mimeType    The MIME type of the file to create.
     * @param displayName The name of the file to create, including any necessary extension.
     * @return A new immutable document representing the file that was just
     * created, or null if it could not be created.
     */
    public abstract DocumentAccess createFile(String mimeType, String displayName);

    /**
     * Indicates whether the current app has read permission to this file.
     *
     * @return True if this file can be read.
     */
    public abstract boolean canRead();

    /**
     * Deletes this document.
     *
     * @return True if the document was deleted, and false if that failed.
     */
    public abstract boolean delete();

    /**
     * Does a linear search over the children from listFiles and returns the first whose display
     * name equals rootFilename exactly, case included. It returns null when nothing matches or the
     * directory is empty. For TreeDocument every getName call goes to DocumentQuery, so the cost
     * grows with the number of children.
     */
    public DocumentAccess findFile(String rootFilename)
        {
        DocumentAccess[] files = listFiles();

        for (DocumentAccess file : files)
            {
            // Calling equals on rootFilename means a null argument throws NullPointerException,
            // while a child whose name is null simply fails to match.
            if(rootFilename.equals(file.getName()))
                {
                return file;
                }
            }

        return null;
        }

    /**
     * Indicates whether this document exists.
     *
     * @return True if this file exists.
     */
    public abstract boolean exists();

    /**
     * Return the display name of this document.
     *
     * @return The name of this document.
     */
    public abstract String getName();

    /**
     * Return the content URI for this document.
     *
     * @return The URI of this document.
     */
    public abstract Uri getUri();

    /**
     * Indicates whether this document points to a directory.
     *
     * @return True if this document is a directory, and false otherwise.
     */
    public abstract boolean isDirectory();

    /**
     * Return a list of all documents that are contained in this directory.
     *
     * @return Documents in a directory.
     */
    public abstract DocumentAccess[] listFiles();

    /**
     * Create an instance of Document from a tree URI, pointing to the
     * document at the root of that tree.
     *
     * @param context The context
     * @param treeUri The tree URI of the document to return.
     * @return A representation of the document at the given URI.
     */
    public static DocumentAccess fromTreeUri(Context context, Uri treeUri)
        {
        // buildDocumentUriUsingTree and getTreeDocumentId exist only from API 21. The tree's own
        // document id is used, so the result addresses the root document of the tree rather than
        // the bare tree URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TreeDocument(null, context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)));
        }
        // Callers must handle this null on devices below API 21.
        return null;        // Not supported before API 21
        }
    }

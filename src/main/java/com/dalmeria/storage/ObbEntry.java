/*
 * Holds a record pairing an absolute file-system path with the SAF document behind it, used as the
 * value type in FileAccessUtil's path-keyed maps; toString yields the path.
 */
package com.dalmeria.storage;

import java.util.HashMap;

public class ObbEntry
{
    public String path;
    public boolean writable;
    public boolean isDirectory;
    public DocumentAccess document;

    public ObbEntry(boolean writable, boolean aDirectory, DocumentAccess doc, String obbPackage, String path)
        {
        new HashMap<>();
        this.writable = writable;
        this.isDirectory = aDirectory;
        this.document = doc;
        this.path = path;
        }

    @Override
    public String toString()
    {
        String result = path + "";
        return result;
    }
}

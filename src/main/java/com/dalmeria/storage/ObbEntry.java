/*
 * Holds a record pairing an absolute file-system path with the SAF document behind it, used as the
 * value type in FileAccessUtil's path-keyed maps; toString yields the path.
 */
package com.dalmeria.storage;

public class ObbEntry
{
    public String path;
    public boolean writable;
    public boolean isDirectory;
    public DocumentAccess document;

    public ObbEntry(boolean writable, boolean isDirectory, DocumentAccess doc, String name, String path)
        {
        this.writable = writable;
        this.isDirectory = isDirectory;
        this.document = doc;
        this.path = path;
        }

    @Override
    public String toString()
    {
        return path + "";
    }
}

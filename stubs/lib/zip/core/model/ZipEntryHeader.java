/*
 * Stand-in for the zip library's entry header: an entry's name in the archive and its size.
 */
package lib.zip.core.model;

public class ZipEntryHeader {
    private final String fileName;
    private final long size;

    public ZipEntryHeader(String fileName, long size) {
        this.fileName = fileName;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }
}

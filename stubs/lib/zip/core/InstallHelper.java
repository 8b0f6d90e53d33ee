/*
 * Stand-in for the zip library that reads the installer's own APK: lists the archive's entries
 * and opens one entry for reading, handing the work to java.util.zip.
 */
package lib.zip.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lib.zip.core.io.input.EntryInputStream;
import lib.zip.core.model.ZipEntryHeader;

public class InstallHelper {
    private final String path;

    public InstallHelper(String path) {
        this.path = path;
    }

    public List<ZipEntryHeader> getFileHeaders() {
        List<ZipEntryHeader> headers = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                headers.add(new ZipEntryHeader(entry.getName(), entry.getSize()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return headers;
    }

    public EntryInputStream getInputStream(ZipEntryHeader header) throws IOException {
        ZipFile zipFile = new ZipFile(path);
        ZipEntry entry = zipFile.getEntry(header.getFileName());
        if (entry == null) {
            zipFile.close();
            throw new IOException("No entry " + header.getFileName() + " in " + path);
        }
        return new EntryInputStream(zipFile, zipFile.getInputStream(entry));
    }
}

/*
 * Stand-in for the zip library's entry stream: reads one entry and closes its archive with it.
 */
package lib.zip.core.io.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class EntryInputStream extends InputStream {
    private final ZipFile zipFile;
    private final InputStream in;

    public EntryInputStream(ZipFile zipFile, InputStream in) {
        this.zipFile = zipFile;
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            zipFile.close();
        }
    }
}

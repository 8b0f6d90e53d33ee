/*
 * Closes streams and channels without letting a failure to close reach the caller.
 */
package app.util;

import java.io.Closeable;

public class CloseUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

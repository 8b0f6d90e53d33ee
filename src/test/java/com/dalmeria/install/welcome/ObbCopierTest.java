/*
 * Runs the shared ObbCopier on bundles written by Device.bundle and checks what lands on shadow
 * storage. Files are copied through granted document folders, as plain files where no grant
 * exists, or by the older path that renames the OBB into the installer's own folder. Each copy
 * registers a recording listener, starts the copy and pumps the main looper until a completion or
 * error callback sets result.
 */
package com.dalmeria.install.welcome;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.dalmeria.install.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObbCopierTest {
    private Application app;
    private final List<String> events = new ArrayList<>();
    private String result;
    /**
     * Holds the last copySize passed to onProgress, compared against the bundle's byte count.
     */
    private long copied;

    @Before
    public void setUp() {
        app = Device.setUp(1L << 30);
        GameInfo.APK_PACKAGE_NAME = Device.GAME;
    }

    private void copy(boolean otherPackage) throws InterruptedException {
        // Cleared first so that waitFor waits for this copy's callback and not the previous one's.
        result = null;
        ObbCopier.getInstance().setListener(new ObbCopier.Listener() {
            @Override
            public void onTotalSize(long totalSize) {
                events.add("total " + totalSize);
            }

            @Override
            public void onProgress(long copySize, long totalSize) {
                // Progress must arrive on the main thread, which is why waitFor idles the main
                // looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                events.add("progress");
                copied = copySize;
            }

            @Override
            public void onComplete(String filePath) {
                result = filePath;
            }

            @Override
            public void onError() {
                result = "error";
            }
        }).startCopy(app, otherPackage);
        Device.waitFor(() -> result != null);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copiesTheBundleThroughDocumentsAgainOverItsOldFiles() throws Exception {
        Device.grantFolder("Android/obb/" + Device.GAME);
        Device.grantFolder("Android/data/" + Device.GAME);
        // The first OBB is longer than the second, so the later check that it reads exactly "new
        // obb" shows the copy truncates the old file rather than writing over its start.
        Device.bundle("assets/infoplay.apk", "apk", "assets/sdcard/" + Device.OBB, "an older, longer obb");
        copy(true);
        assertEquals("an older, longer obb", read(Device.OBB));
        Device.bundle("assets/infoplay.apk", "apk", "assets/sdcard/" + Device.OBB, "new obb", "assets/sdcard/" + Device.DATA, "level");
        copy(true);
        assertEquals("level", read(Device.DATA));
        // Progress counts the bytes of all three entries: 3 + 7 + 5 = 15.
        assertEquals("apk".length() + "new obb".length() + "level".length(), copied);
        assertEquals(new File(app.getExternalCacheDir(), "APK/infoplay.apk").getAbsolutePath(), result);
        assertEquals("apk", new String(Files.readAllBytes(new File(result).toPath())));
        assertEquals("new obb", read(Device.OBB));
        // The total report is the first event recorded, before any progress.
        assertEquals("total 312227214", events.get(0));
        assertTrue(events.contains("progress"));
    }

    @Test
    public void copiesAsPlainFilesWhereThePackageFolderIsMissing() throws Exception {
        Device.bundle("assets/sdcard/" + Device.OBB, "obb", "assets/sdcard/" + Device.DATA, "data");
        copy(true);
        // An empty result means completion without an APK, since this bundle has none.
        assertEquals("", result);
        assertEquals("obb", read(Device.OBB));
        assertEquals("data", read(Device.DATA));
    }

    @Test
    public void oldWayRenamesObbIntoTheInstallersOwnFolder() throws Exception {
        Device.bundle("assets/sdcard/" + Device.OBB, "obb", "assets/sdcard/" + Device.DATA, "data");
        copy(false);
        // The package inside the OBB name is swapped for the installer's, so
        // main.1.com.example.game.obb becomes main.1.com.dalmeria.install.obb.
        File obb = new File(app.getObbDir(), "main.1.com.dalmeria.install.obb");
        assertEquals("obb", new String(Files.readAllBytes(obb.toPath())));
        assertEquals("data", read(Device.DATA));
    }

    @Test
    public void anUnreadableBundleCompletesWithoutApk() throws Exception {
        File bundle = Device.bundle("assets/infoplay.apk", "apk");
        // A bundle that is not a zip still ends in onComplete with an empty path, not in onError.
        Files.write(bundle.toPath(), "not a zip".getBytes());
        copy(true);
        assertEquals("", result);
    }
}

/*
 * Robolectric tests for FileAccessUtil. Each test writes real folders and files under external
 * storage, then calls FileAccessUtil, passing in a HashMap of ObbEntry keyed by absolute path that
 * the calls fill. Every test builds its own map. Where a test opens a stream, it first resolves
 * the package folder into that map and then hands the same map to openOutputStreamAt. The asserts
 * check the disk contents and the recorded entries' isDirectory, writable and document fields.
 */
package com.dalmeria.storage;

import android.app.Application;
import android.os.Environment;

import com.dalmeria.install.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileAccessUtilTest {
    private Application app;
    private File obbDir;

    @Before
    public void setUp() {
        // The returned Application is the context passed to every FileAccessUtil call below.
        app = Device.setUp(0);
        // Only a path is built here; the folder is not created, as the first assert of
        // resolvePackageDocumentRecordsTheFolderOnlyWhenItExists depends on it being absent.
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + Device.GAME);
    }

    @Test
    public void resolveDocumentRecordsAnExistingFolderAndCreatesAMissingOne() throws Exception {
        new File(obbDir, "sub").mkdirs();
        Files.write(new File(obbDir, "sub/a.obb").toPath(), new byte[]{1});
        HashMap<String, ObbEntry> map = new HashMap<>();
        DocumentAccess pkg = FileAccessUtil.resolveDocument(app, map, true, Device.GAME);
        assertTrue(pkg.isDirectory());
        assertEquals(Device.GAME, pkg.getName());
        // Three entries: the package folder itself, sub, and sub/a.obb, so resolveDocument records
        // the whole existing tree and not just its root.
        assertEquals(3, map.size());
        assertTrue(map.get(new File(obbDir, "sub").getAbsolutePath()).isDirectory);
        assertTrue(map.get(new File(obbDir, "sub").getAbsolutePath()).writable);
        assertEquals("a.obb", map.get(new File(obbDir, "sub/a.obb").getAbsolutePath()).document.getName());

        // Cleared so the entries checked next come only from the second call.
        map.clear();
        File dataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Device.GAME);
        // With false the Android/data folder is resolved instead of Android/obb, and the next
        // assert shows the call creates it when it is missing.
        FileAccessUtil.resolveDocument(app, map, false, Device.GAME);
        assertTrue(dataDir.isDirectory());
        assertTrue(map.get(dataDir.getAbsolutePath()).isDirectory);
    }

    @Test
    public void resolvePackageDocumentRecordsTheFolderOnlyWhenItExists() {
        HashMap<String, ObbEntry> map = new HashMap<>();
        // A missing folder still yields a document, but one whose exists() is false, and nothing
        // is put in the map.
        assertFalse(FileAccessUtil.resolvePackageDocument(app, map, true, Device.GAME).exists());
        assertTrue(map.isEmpty());
        obbDir.mkdirs();
        assertTrue(FileAccessUtil.resolvePackageDocument(app, map, true, Device.GAME).exists());
        assertTrue(map.get(obbDir.getAbsolutePath()).isDirectory);
    }

    @Test
    public void openOutputStreamAtCreatesMissingFoldersAndTheFile() throws Exception {
        obbDir.mkdirs();
        HashMap<String, ObbEntry> map = new HashMap<>();
        FileAccessUtil.resolvePackageDocument(app, map, true, Device.GAME);
        File file = new File(obbDir, "a/b/c.obb");
        // The package folder was recorded just above; a and b do not exist yet, so the call must
        // create both folders before creating c.obb. The last flag is false, so nothing is
        // appended.
        try (FileOutputStream out = FileAccessUtil.openOutputStreamAt(app, map, file.getAbsolutePath(), true, false, false)) {
            out.write(new byte[]{7, 8});
        }
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(file.toPath()));
        assertTrue(map.get(new File(obbDir, "a/b").getAbsolutePath()).isDirectory);
        assertTrue(map.get(file.getAbsolutePath()).writable);

        // The stored document stays usable after the stream closes. A second delete of the same
        // document fails, and getName then gives null because the document no longer exists.
        assertTrue(map.get(file.getAbsolutePath()).document.delete());
        assertFalse(file.exists());
        assertFalse(map.get(file.getAbsolutePath()).document.delete());
        assertNull(map.get(file.getAbsolutePath()).document.getName());
    }

    @Test
    public void openOutputStreamAtAppendsWhenAskedInsideAndOutsideTheTrees() throws Exception {
        File plain = new File(Environment.getExternalStorageDirectory(), "Download/a.txt");
        File document = new File(obbDir, "a.obb");
        HashMap<String, ObbEntry> map = new HashMap<>();
        // The same two steps run on a file outside the obb tree (Download/a.txt) and one inside
        // it, with only the fourth argument telling them apart.
        for (File file : new File[]{plain, document}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1, 2});
            FileAccessUtil.resolveDocument(app, map, true, Device.GAME);
            // The last argument true asks for append, so writing 3 after the existing bytes 1, 2
            // must give 1, 2, 3 in both cases.
            try (FileOutputStream out = FileAccessUtil.openOutputStreamAt(app, map, file.getAbsolutePath(), file == document, false, true)) {
                out.write(3);
            }
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        }
    }
}

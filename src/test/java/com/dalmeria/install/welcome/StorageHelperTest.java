/*
 * Checks the storage report that StorageHelper gives through onAllResult. Folder access needs a
 * tree grant only for folders the bundle carries, and the permission result needs all-files access
 * besides the runtime grants. Also checks that reset empties the pending path list and that
 * scanAssets fills it from an assets folder.
 */
package com.dalmeria.install.welcome;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;

import com.dalmeria.install.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
    private Application app;
    private boolean permission;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp(1L << 30);
        GameInfo.APK_PACKAGE_NAME = Device.GAME;
        // The bundle carries only an OBB entry, so only the OBB folder's grant is checked.
        Device.bundle("assets/sdcard/" + Device.OBB, "obb");
    }

    private String check() {
        final List<String> results = new ArrayList<>();
        StorageHelper.checkStorage(app, new StorageHelper.StorageCheckCallback() {
            @Override
            public void onPermissionResult(boolean hasPermission) {
            }

            @Override
            public void onSpaceResult(boolean hasSpace, long totalSize, long availableSize) {
            }

            @Override
            public void onObbResult(boolean hasObb) {
            }

            @Override
            public void onAllResult(boolean hasPermission, boolean hasSpace, boolean hasObb) {
                permission = hasPermission;
                results.add("obb " + hasObb);
            }
        });
        // get(0) needs onAllResult to run synchronously inside checkStorage; otherwise the list is
        // empty and this throws.
        return results.get(0);
    }

    @Test
    public void folderCheckNeedsTheGrantOnlyForFoldersTheBundleHas() {
        assertEquals("obb false", check());
        Device.grantFolder("Android/obb/" + Device.GAME);
        assertEquals("obb true", check());
    }

    @Test
    public void permissionCheckNeedsAllFilesAccessBesideTheStorageGrant() {
        // Runtime storage grants alone leave the result false; the all-files app op then turns it
        // true.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check();
        assertFalse(permission);
        Device.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        check();
        assertTrue(permission);
    }

    @Test
    public void folderCheckPassesWhenTheInstallerIsTheGame() {
        // When the game package is the installer's own, no grant is needed.
        GameInfo.APK_PACKAGE_NAME = app.getPackageName();
        assertEquals("obb true", check());
    }

    @Test
    public void resetListsTheBundledDataFilesAndScanAssetsWalksAFolder() {
        StorageHelper.pendingPaths.add("stale");
        StorageHelper.reset(app);
        assertTrue(StorageHelper.pendingPaths.isEmpty());
        StorageHelper.scanAssets(app.getAssets(), "ccdata");
        // The four paths come from the app's ccdata assets folder, listed in this order.
        assertEquals(List.of("ccdata/data.json", "ccdata/game.png", "ccdata/logo.png", "ccdata/pm_logo.png"), StorageHelper.pendingPaths);
    }
}

/*
 * Checks whether the device is ready to install the game's data, reporting each check through
 * StorageCheckCallback. The checks are storage permission, access to the game's Android/obb and
 * Android/data folders, and enough free space. checkStorage runs the three checks in that order
 * and finishes with onAllResult carrying all three outcomes. formatSize renders byte counts for
 * display. reset rebuilds pendingPaths, a shared static list of every asset file found under the
 * "sdcard" asset folder.
 */
package com.dalmeria.install.welcome;

import app.util.LogUtil;
import app.util.MemoryUtil;
import app.util.PermissionChecker;
import com.dalmeria.storage.FileAccessUtil;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 存储工具类
 */
public class StorageHelper {
    /**
     * Static and shared by all callers. scanAssets fills it and only reset empties it, so scanning
     * again without a reset appends duplicate paths.
     */
    public static List<String> pendingPaths = new ArrayList<>();

    /**
     * GameInfo supplies the size as a string. Any parse failure, such as a null or non-numeric
     * value, is swallowed and yields 0.
     */
    public static long getTotalSize(Context context) {
        long obbSize = 0L;
        try {
            obbSize = Long.valueOf(GameInfo.getTotalSize());
        } catch (Exception e) {
        }
        LogUtil.info("StorageHelper", "getTotalSize obbSize:" + obbSize);
        return obbSize;
    }

    /**
     * Uses 1024-based units with one decimal. For example, 500 gives "500B", 1536 gives "1.5K",
     * and 1572864 gives 1536/1024f = "1.5M". Negative sizes fall through to the G branch, and the
     * decimal separator follows the default locale.
     */
    public static String formatSize(long size) {
        if (size >= 0L && size < 1024L) {
            return String.format(Locale.getDefault(), "%sB", size);
        }
        if (size >= 1024L && size < 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1fK", size / 1024f);
        }
        if (size >= 1024 * 1024L && size < 1024 * 1024 * 1024L) {
            return String.format(Locale.getDefault(), "%.1fM", size / 1024L / 1024f);
        }
        return String.format(Locale.getDefault(), "%.1fG", size / 1024L / 1024L / 1024f);
    }

    /**
     * For example, ("pkg", true) gives "Android/obb/pkg" and ("pkg", false) gives
     * "Android/data/pkg". The path is relative; callers join it to the external storage root.
     */
    public static String getAndroidDirPath(String packageName, boolean isObb) {
        return String.format("Android/%s/%s", isObb ? "obb" : "data", packageName);
    }

    public static boolean isSamePackage(Context context) {
        return context.getPackageName().equals(GameInfo.APK_PACKAGE_NAME);
    }

    public static void checkStorage(Context context, StorageCheckCallback callback) {
        boolean hasPermission = false;
        // Permission counts as held only when both the legacy read and write storage permissions
        // are granted.
        if (PermissionChecker.hasPermissions(context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            callback.onPermissionResult(true);
            hasPermission = true;
        } else {
            callback.onPermissionResult(false);
        }
        // On Android 11 and later, the result of hasStoragePermission replaces the earlier one.
        // Callers then get onPermissionResult twice, and the later value is the one passed to
        // onAllResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionChecker.hasStoragePermission(context)) {
                callback.onPermissionResult(true);
                hasPermission = true;
            } else {
                callback.onPermissionResult(false);
                hasPermission = false;
            }
        }
        boolean hasObb = false;
        // Folder access counts as granted when running inside the game's own package or below
        // Android 11.
        if (isSamePackage(context) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            hasObb = true;
        } else {
            boolean[] obbState = ObbCopier.getObbState(context);
            File obbDir = new File(Environment.getExternalStorageDirectory(), getAndroidDirPath(GameInfo.APK_PACKAGE_NAME, true));
            File dataDir = new File(Environment.getExternalStorageDirectory(), getAndroidDirPath(GameInfo.APK_PACKAGE_NAME, false));
            boolean obbOk = false;
            boolean dataOk = false;
            // Android 13 and later check a persisted grant for a tree URI built from each folder's
            // absolute path. Older versions check fixed URI strings from FileAccessUtil.
            if (isAndroid13OrLater()) {
                obbOk = FileAccessUtil.hasPersistedPermission(context, FileAccessUtil.treeUriForPath(obbDir.getAbsolutePath()));
            } else {
                obbOk = FileAccessUtil.hasPersistedPermissionForPath(context, FileAccessUtil.obbUriString);
            }
            if (isAndroid13OrLater()) {
                dataOk = FileAccessUtil.hasPersistedPermission(context, FileAccessUtil.treeUriForPath(dataDir.getAbsolutePath()));
            } else {
                dataOk = FileAccessUtil.hasPersistedPermissionForPath(context, FileAccessUtil.androidDataUriString);
            }
            // A false entry in obbState marks that folder's access as not needed, so its check is
            // treated as passed. When both entries are true, both grants are required. In every
            // branch, hasObb ends as obbOk && dataOk.
            if (!obbState[0] || !obbState[1]) {
                if (!obbState[0]) {
                    obbOk = true;
                }
                if (!obbState[1]) {
                    dataOk = true;
                }
                hasObb = obbOk && dataOk;
            } else {
                hasObb = obbOk && dataOk;
            }
        }
        callback.onObbResult(hasObb);
        boolean hasSpace = false;
        long totalSize = getTotalSize(context);
        long availableSize = MemoryUtil.getAvailableSize();
        // Equal sizes pass. A total of 0 from a failed parse always passes.
        if (totalSize <= availableSize) {
            hasSpace = true;
            callback.onSpaceResult(true, totalSize, availableSize);
        } else {
            hasSpace = false;
            callback.onSpaceResult(false, totalSize, availableSize);
        }
        callback.onAllResult(hasPermission, hasSpace, hasObb);
    }

    public interface StorageCheckCallback {
        void onPermissionResult(boolean hasPermission);
        void onSpaceResult(boolean hasSpace, long totalSize, long availableSize);
        void onObbResult(boolean hasObb);
        void onAllResult(boolean hasPermission, boolean hasSpace, boolean hasObb);
    }

    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void reset(Context context) {
        clearPending(context);
    }

    private static void clearPending(Context context) {
        if (!pendingPaths.isEmpty()) {
            pendingPaths.clear();
        }
        // Rebuilds the list from the "sdcard" asset folder right after clearing it, so the list
        // reflects the current assets.
        scanAssets(context.getAssets(), "sdcard");
    }

    /**
     * Walks the asset tree depth-first and adds each leaf as a path such as "sdcard/dir/file". An
     * IOException from list or open logs the path and skips only that branch, because each
     * recursive call has its own catch.
     */
    public static void scanAssets(AssetManager assetManager, String path) {
        try {
            String[] children = assetManager.list(path);
            if (children != null && children.length > 0) {
                for (String child : children) {
                    scanAssets(assetManager, path + "/" + child);
                }
            } else {
                // 空列表时只有能打开的才是文件
                assetManager.open(path).close();
                pendingPaths.add(path);
            }
        } catch (IOException e) {
            LogUtil.info("StorageHelper", "scanAssets " + path + ": " + e);
        }
    }
}

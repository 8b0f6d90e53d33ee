package com.dalmeria.install;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Process;

import androidx.core.content.FileProvider;

import app.floatwindow.DragLayout;
import android.content.Context;
import android.view.View;
import android.os.Environment;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.install.welcome.ObbCopier;
import com.dalmeria.storage.FileAccessUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part for the start and the tests: storage, free space, documents provider. */
public class Device {
    public static final String GAME = "com.example.game";
    public static final String OBB = "Android/obb/" + GAME + "/main.1." + GAME + ".obb";
    public static final String DATA = "Android/data/" + GAME + "/files/level.dat";

    public static Application setUp(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        FileAccessUtil.storageRoot = root.getAbsolutePath() + "/";
        ObbCopier.getInstance().stop();
        Application app = RuntimeEnvironment.getApplication();
        for (UriPermission grant : app.getContentResolver().getPersistedUriPermissions()) {
            app.getContentResolver().releasePersistableUriPermission(grant.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** Sets the all-files access that the user gives in the system's settings. */
    public static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    /** The floating guide's window, if it is on screen. */
    public static DragLayout guide() {
        for (View view : overlays()) {
            if (view instanceof DragLayout) {
                return (DragLayout) view;
            }
        }
        return null;
    }

    /** The overlay windows on screen. */
    public static List<View> overlays() {
        Application app = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Writes a bundle of name/content pairs as the installer's own APK. */
    public static File bundle(String... entries) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File zip = File.createTempFile("bundle", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        app.getApplicationInfo().sourceDir = zip.getAbsolutePath();
        return zip;
    }

    /** Runs the main looper until the condition holds, while a background copy goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

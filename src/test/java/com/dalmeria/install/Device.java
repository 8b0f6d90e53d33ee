/*
 * Test fixture that stands in for the device. setUp mounts external storage with a chosen free
 * space, registers the documents provider and resets static state that outlives a test. The other
 * helpers grant access as a user would, read overlay windows and view trees, write the installer's
 * own APK as a zip and pump the main looper. Tests call setUp first, usually from @Before, then
 * grant and bundle as each case needs, and read the screen after waitFor.
 */
package com.dalmeria.install;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Process;

import androidx.core.content.FileProvider;

import app.floatwindow.DragLayout;
import app.floatwindow.FloatGuide;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part for the start and the tests: storage, free space, documents provider. */
public class Device {
    public static final String GAME = "com.example.game";
    /**
     * OBB and DATA are relative to the external storage root; the OBB name holds the package
     * twice, as in main.1.com.example.game.obb, and the copier tests rely on that when they check
     * the renamed file.
     */
    public static final String OBB = "Android/obb/" + GAME + "/main.1." + GAME + ".obb";
    public static final String DATA = "Android/data/" + GAME + "/files/level.dat";

    public static Application setUp(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // Counts are in 4096-byte blocks: 1 GiB gives 262144 free and available blocks and 262145
        // in total, while 1024 bytes rounds down to 0 free blocks. The int cast keeps free space
        // below about 8 TiB.
        ShadowStatFs.registerStats(root, (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        FileAccessUtil.storageRoot = root.getAbsolutePath() + "/";
        ObbCopier.getInstance().stop();
        Application app = RuntimeEnvironment.getApplication();
        // Persisted grants from an earlier test are released so each test starts with no folder
        // access.
        for (UriPermission grant : app.getContentResolver().getPersistedUriPermissions()) {
            app.getContentResolver().releasePersistableUriPermission(grant.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Each test starts with all-files access denied and install requests refused; tests grant
        // them explicitly.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        try {
            // FileProvider keeps a static cache of path strategies and FloatGuide a static
            // instance. Both are cleared by reflection so nothing built in an earlier test carries
            // over, and a missing field fails fast as IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field guide = FloatGuide.class.getDeclaredField("instance");
            guide.setAccessible(true);
            guide.set(null, null);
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

    /** Takes the read and write grant that the user gives for a folder under external storage in the picker. */
    public static void grantFolder(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // mkdirs comes first so the tree URI points at an existing folder; the grant is persisted
        // for read and write, which the storage checks then find.
        dir.mkdirs();
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(FileAccessUtil.treeUriForFile(dir),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The floating guide's window, if it is on screen. */
    public static DragLayout guide() {
        // Returns the first DragLayout among the window manager's views, or null when none is
        // attached; tests assert null after a grant to see that the guide was removed.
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

    /** The texts of the visible text views below view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, even children that are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // Buttons extend TextView, so their labels are collected here too; other leaf views
            // add nothing.
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first visible view below root that is of the given type and, for a text view, starts with prefix. */
    public static <T extends View> T find(View root, Class<T> type, String prefix) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The prefix filters only text views, and a view of any other type matches on type alone.
        // The search is depth first in child order, so the first match in layout order wins.
        if (type.isInstance(root) && (!(root instanceof TextView) || ((TextView) root).getText().toString().startsWith(prefix))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView find(View root, String prefix) {
        return find(root, TextView.class, prefix);
    }

    /** Writes a bundle of name/content pairs as the installer's own APK. */
    public static File bundle(String... entries) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File zip = File.createTempFile("bundle", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // Entries come as name and content pairs; an odd count makes entries[i + 1] throw
                // before the zip is closed.
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        // Pointing sourceDir at the zip makes the app read this file as its own APK.
        app.getApplicationInfo().sourceDir = zip.getAbsolutePath();
        return zip;
    }

    /** Runs the main looper until the condition holds, while a background copy goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds. If the condition never holds it
        // returns quietly, so the caller's next assert reports the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

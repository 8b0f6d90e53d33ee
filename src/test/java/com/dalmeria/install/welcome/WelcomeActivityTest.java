/*
 * Drives WelcomeActivity end to end under Robolectric. It covers the rows for storage permission,
 * OBB folder access and free space, and the overlay dialog and floating guide shown before the
 * folder picker. It also covers the unpack of the bundled APK, OBB and data file, and the install,
 * open and uninstall intents. Each test starts from a 1 GiB device with no grants and grants what
 * it needs before starting the activity, because the checks run as the activity is set up. Started
 * intents, dialogs, toasts and overlay windows are read back through Robolectric shadows.
 */
package com.dalmeria.install.welcome;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.externalstorage.ShadowAppFilesContext;
import com.dalmeria.install.Device;
import com.dalmeria.storage.FileAccessUtil;

import app.install.util.LocalizedStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * 1 GiB of free space, which the Chinese test shows as 1.0G.
     */
    private static final long ENOUGH = 1L << 30;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp(ENOUGH);
        GameInfo.APK_PACKAGE_NAME = Device.GAME;
        Device.bundle("assets/infoplay.apk", "game apk", "assets/sdcard/" + Device.OBB, "obb data", "assets/sdcard/" + Device.DATA, "level");
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private void grantStorage() {
        // Grants storage only through the all-files app op, which is what the permission row
        // checks.
        Device.allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Tree grants for both package folders, as the user would give them in the picker.
     */
    private void grantFolders() {
        Device.grantFolder("Android/obb/" + Device.GAME);
        Device.grantFolder("Android/data/" + Device.GAME);
    }

    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name is just the package plus .Main; resolution needs a component, and the
        // shadow only records a start without running it.
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** Records the URI grants that the system hands out. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class GrantRecorder extends ShadowAppFilesContext {
        static final List<String> grants = new ArrayList<>();

        @Implementation
        protected void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri);
        }
    }

    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call takes the next recorded start, and the test fails when nothing more was
        // started.
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void checksShowWhatIsMissingAndOfferRecheck() {
        // Setting up again with 1024 bytes leaves 0 free blocks, so the space row reports too
        // little space; with no grants, both access rows offer authorization.
        Device.setUp(1024);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        List<String> texts = Device.texts(screen(activity));
        assertTrue(texts.toString(), texts.contains("Read and write permission of the SD card: If no, click to enable permission"));
        assertTrue(texts.contains("Permission to access the OBB directory: Not authorized, click Authorize"));
        assertTrue(texts.contains("Storage space: The current storage space is insufficient.Please clean up the mobile phone space."));
        assertTrue(texts.contains("Recheck"));
        assertTrue(texts.contains("Game Installer"));
        // The help link's text begins with a space; clicking it opens CCWebViewActivity with the
        // help URL as its url extra.
        Device.find(screen(activity), " How to create it?").performClick();
        Intent help = nextStarted(activity);
        assertEquals(CCWebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(LocalizedStrings.getHelpUrl(activity), help.getStringExtra("url"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void checksReadChineseInAChineseLocale() {
        // With all-files access granted, the permission row shows its granted form, and 1 GiB free
        // shows as 1.0G.
        grantStorage();
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        List<String> texts = Device.texts(screen(activity));
        assertTrue(texts.toString(), texts.contains("SD卡读写权限: 已开启"));
        assertTrue(texts.contains("OBB目录访问权限: 未授权，点击授权"));
        assertTrue(texts.toString(), texts.contains("存储空间: 当前剩余 1.0G"));
        assertTrue(texts.contains("重新检测"));
    }

    @Test
    public void storagePermissionRowOpensAllFilesAccessSettings() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        Device.find(screen(activity), "Read and write").performClick();
        Intent intent = nextStarted(activity);
        // With all-files access denied and the default target SDK, the row opens the all-files
        // access settings for the installer's own package instead of asking for runtime
        // permissions.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", intent.getAction());
        assertEquals("package:com.dalmeria.install", intent.getDataString());
    }

    @Test
    public void deniedStoragePermissionOffersAppSettings() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        // Lowering targetSdkVersion to 29 makes the same click ask for two runtime permissions
        // instead.
        activity.getApplicationInfo().targetSdkVersion = 29;
        Device.find(screen(activity), "Read and write").performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // Denying both shows the failure dialog; its OK button closes it and opens the app details
        // settings.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Device.find(dialog, "If the authorization fails"));
        Device.find(dialog, "OK").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(activity).getAction());
    }

    @Test
    public void folderRowCopiesPackageShowsGuideAndTakesBothGrants() throws Exception {
        grantStorage();
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays and install requests are allowed up front, so the click goes straight to the
        // guide and picker and the unpack can finish with an install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        Device.find(screen(activity), "Permission to access the OBB").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Device.GAME, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Idling the main looper lets posted work run before the toast and guide are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The package name has been copied for you, please paste the new folder directly", ShadowToast.getTextOfLatestToast());
        assertNotNull(Device.guide());
        // Two pickers are started, OBB then data. Each result carries a tree URI with read and
        // write flags, after which the guide is gone and a success toast shows.
        for (String folder : new String[]{"Android/obb/", "Android/data/"}) {
            Intent picker = nextStarted(activity);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            File dir = new File(Environment.getExternalStorageDirectory(), folder + Device.GAME);
            dir.mkdirs();
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .setData(FileAccessUtil.treeUriForFile(dir))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(Device.guide());
            assertEquals("Authorization successful", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(Device.texts(screen(activity)).contains("Permission to access the OBB directory: Authorized"));
        // With both folders granted, the unpack runs on its own until the Manual Install button
        // appears.
        Device.waitFor(() -> Device.find(screen(activity), "Manual Install") != null);
    }

    @Test
    public void overlayDialogOpensItsSettingsAndShowsOpenedOnReturn() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        // Overlays are not allowed here, so the click opens the overlay dialog, whose text names
        // the app in 【】 brackets.
        Device.find(screen(activity), "Permission to access the OBB").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Device.find(dialog, "Due to the particularity").getText().toString().contains("【Game Installer】"));
        TextView open = Device.find(dialog, "Open");
        open.performClick();
        Intent settings = nextStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Nothing beyond the settings page has been started at this point.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        // Returning with overlays now allowed turns the button into a disabled "Opened" with no
        // click listener, and closes the dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Opened", open.getText().toString());
        assertFalse(open.isEnabled());
        assertFalse(open.performClick());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void overlayDialogCancelOrBackOpensThePickerWithoutGuide() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        Device.find(screen(activity), "Permission to access the OBB").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel closes the dialog and goes to the folder picker without showing the floating
        // guide.
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextStarted(activity).getAction());
        assertNull(Device.guide());

        Device.find(screen(activity), "Permission to access the OBB").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back does the same; the looper idles so that the dismissal's follow-up runs before the
        // checks.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextStarted(activity).getAction());
    }

    @Test
    @Config(shadows = GrantRecorder.class)
    public void unpacksOnceThenInstallsAndOpensTheGame() throws Exception {
        grantStorage();
        grantFolders();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String apkUri = "content://com.dalmeria.install.fileProvider/apk/infoplay.apk";
        // A catch-all viewer answers plain ACTION_VIEW, while a separate installer answers only
        // the APK URI with the package-archive type.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), handler("com.example.viewer"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(apkUri), "application/vnd.android.package-archive"), handler("com.example.installer"));
        GrantRecorder.grants.clear();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        Device.waitFor(() -> Device.find(screen(activity), "Manual Install") != null);
        assertTrue(Device.texts(screen(activity)).contains("Game installation... You can also manually install."));
        File apk = new File(app.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals("game apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals("obb data", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), Device.OBB).toPath())));
        assertEquals("level", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), Device.DATA).toPath())));
        Intent install = nextStarted(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apkUri, install.getDataString());
        // Only the handler that resolves the install intent receives the URI grant.
        assertEquals(List.of("com.example.installer " + apkUri), GrantRecorder.grants);

        Device.find(screen(activity), "Manual Install").performClick();
        // Manual Install starts one more view intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());

        PackageInfo game = new PackageInfo();
        game.packageName = Device.GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Device.GAME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, handler(Device.GAME));
        // Pausing and resuming runs the checks again, and they now find the game installed and
        // launchable.
        controller.pause().resume();
        assertTrue(Device.texts(screen(activity)).contains("You have successfully installed the game, Have a nice game."));
        Device.find(screen(activity), "Open the game").performClick();
        assertEquals(Device.GAME, nextStarted(activity).getComponent().getPackageName());
    }

    @Test
    public void ownPackageBundleUnpacksUnderTheInstallersNameAndInstalls() throws Exception {
        grantStorage();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the installer as the game, folder access counts as authorized without grants, and
        // the bundle's paths move under the installer's package. The OBB from com.old.game becomes
        // main.3.com.dalmeria.install.obb, data goes under the app's own files dir, and
        // infoplay_v2.apk is served as infoplay.apk.
        GameInfo.APK_PACKAGE_NAME = app.getPackageName();
        Device.bundle("assets/infoplay_v2.apk", "own apk", "assets/sdcard/Android/obb/com.old.game/main.3.com.old.game.obb", "own obb",
                "assets/sdcard/Android/data/" + app.getPackageName() + "/files/save.dat", "save");
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertTrue(Device.texts(screen(activity)).contains("Permission to access the OBB directory: Authorized"));
        Device.waitFor(() -> Device.find(screen(activity), "Manual Install") != null);
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dalmeria.install/main.3.com.dalmeria.install.obb");
        assertEquals("own obb", new String(Files.readAllBytes(obb.toPath()), StandardCharsets.UTF_8));
        assertEquals("save", new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "save.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals("content://com.dalmeria.install.fileProvider/apk/infoplay.apk", nextStarted(activity).getDataString());
    }

    @Test
    public void failedUnpackOffersUnpackAgain() throws Exception {
        grantStorage();
        grantFolders();
        File blocked = new File(app.getExternalCacheDir(), "APK/infoplay.apk/inside");
        // A directory in the APK's target path makes writing the file fail, so the screen offers
        // Re Unzip; removing the directory lets the retry succeed.
        blocked.mkdirs();
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        Device.waitFor(() -> Device.find(screen(activity), "Re Unzip") != null);
        assertTrue(Device.texts(screen(activity)).contains("Decompression failed. Please try again"));
        blocked.delete();
        blocked.getParentFile().delete();
        Device.find(screen(activity), "Re Unzip").performClick();
        Device.waitFor(() -> Device.find(screen(activity), "Manual Install") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // setUp left install requests refused, so the finished unpack shows this toast and starts
        // no installer.
        assertTrue(ShadowToast.showedToast("Please enable the permission to install unknown applications, otherwise the game cannot be decompressed to install."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installedGameOffersUninstallOrOpen() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = Device.GAME;
        // With the game already installed, startup shows a dialog offering to uninstall. That
        // choice starts ACTION_DELETE for the game's package, and the screen offers to open the
        // game.
        shadowOf(app.getPackageManager()).installPackage(game);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Device.find(dialog, "You have installed the game"));
        Device.find(dialog, "Uninstall the previous version").performClick();
        Intent uninstall = nextStarted(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + Device.GAME), uninstall.getData());
        assertTrue(Device.texts(screen(activity)).contains("Open the game"));
    }
}

/*
 * Wraps Android runtime-permission checks and the settings screens for all-files access and app
 * details. One instance remembers the request code and callback passed to requestPermissions. The
 * host Activity must forward its onRequestPermissionsResult to that same instance so the matching
 * callback fires. Static helpers answer storage and install questions by branching on the device
 * API level and, for storage, on the app's target SDK. Below API 23 the runtime checks report
 * everything as granted.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    /**
     * Only the most recent request is remembered. A second requestPermissions call before the
     * first result overwrites both fields, and results for the earlier code are then ignored.
     */
    private PermissionCallback callback;
    private int requestCode;

    // 判断哪些权限未授予
    private List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            // A permission is listed when it is not granted, or when the system says a rationale
            // should be shown for it.
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                    || activity.shouldShowRequestPermissionRationale(p)) {
                denied.add(p);
            }
        }
        return denied;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        // The caller's onActivityResult receives the fixed request code 1199 when the user returns
        // from the details screen.
        activity.startActivityForResult(intent,1199);
    }

    public static void requestAllFilesAccess(Context context, Activity activity, int requestCode, Runnable runnable) {
        // Both the app's target SDK and the device must be at API 30 or higher for the all-files
        // settings screen to open. In every other case the runnable runs at once on the calling
        // thread; when the screen is opened, the runnable is not run.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                activity.startActivityForResult(intent, requestCode);
                return;
            }
        }
        runnable.run();
    }

    public static boolean canRequestInstall(Context context){
        // canRequestPackageInstalls is only consulted from API 30, so devices below that always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    // 判断是否全部权限已授予
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Every listed permission must be granted; an empty array returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean allGranted(int[] grantResults) {
        // An empty results array counts as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        boolean hasPermission;
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // Checks the app-op behind MANAGE_EXTERNAL_STORAGE for the calling uid, which
                // outside a binder call is this app's own uid. Only MODE_ALLOWED counts, so
                // MODE_DEFAULT or MODE_IGNORED read as not granted.
                int mode = appOps.checkOp(AppOpsManager.permissionToOp(Manifest.permission.MANAGE_EXTERNAL_STORAGE), Binder.getCallingUid(), context.getPackageName());
                hasPermission = mode == AppOpsManager.MODE_ALLOWED;
                return hasPermission;
            }
        }

        // On the other paths, both the read and the write storage permissions must be granted.
        hasPermission = hasPermissions(context, new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE

                });

        return hasPermission;
    }


    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored. When a callback is set, it gets
        // onGranted or onDenied with the code.
        if (requestCode == this.requestCode) {
            if (allGranted(grantResults)) {
                if (callback != null) callback.onGranted(requestCode);
            } else {
                if (callback != null) callback.onDenied(requestCode);
            }
        }
    }

    // 发起权限请求
    public void requestPermissions(Activity activity, String[] permissions, int requestCode,PermissionCallback callback) {
        // Below API 23 permissions are granted at install time, so the callback gets onGranted at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) callback.onGranted(requestCode); // 低版本安装时已授予
            return;
        }

        // 记录请求码和回调，供 onRequestPermissionsResult 使用
        this.requestCode = requestCode;
        this.callback = callback;

        // 检查是否已拥有所有权限
        if (hasPermissions(activity, permissions)) {
            if (this.callback != null) {
                this.callback.onGranted(requestCode); // 已有权限，直接回调成功
            }
        } else {
            // 筛选出需要申请的权限
            List<String> denied = getDeniedPermissions(activity, permissions);
            // Only the missing permissions are requested, and the outcome arrives later through
            // the Activity's onRequestPermissionsResult.
            if (!denied.isEmpty()) {
                // 执行系统权限请求
                activity.requestPermissions(
                        denied.toArray(new String[denied.size()]),
                        requestCode
                );
            }
        }
    }

    public interface PermissionCallback {
        void onGranted(int requestCode);
        void onDenied(int requestCode);
    }
}

/*
 * Static helpers for overlay permission. One picks, from a list of candidate intents ranked by
 * position, the first that an installed activity can open. The other reads the system-alert-window
 * app-op for this app's own uid and package.
 */
package app.install.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

/**
 * 权限页 Intent 查找与悬浮窗 app-op 查询，供 {@link VendorPermissionIntents} 和
 * {@link VivoOverlayPermission} 使用。
 */
public class PermissionHelper {

    /**
     * 返回列表中第一个有已安装 Activity 能处理的 Intent，没有则返回 null
     */
    public static Intent findResolvableIntent(Context context, List<Intent> intents) {
        PackageManager pm = context.getPackageManager();
        for (Intent intent : intents) {
            // Flags 0 means any matching activity counts. An empty list, or one where nothing
            // resolves, yields null.
            if (pm.resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * 查询系统悬浮窗 app-op（Android 5.1 没有 Settings.canDrawOverlays）
     */
    public static boolean hasOverlayPermission(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow reports a mode instead of throwing; anything other than MODE_ALLOWED
            // counts as not granted.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}

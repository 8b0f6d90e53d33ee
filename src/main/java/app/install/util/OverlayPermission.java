/*
 * Requests and checks the permission to draw over other apps, choosing a path by API level and by
 * the ROM tag from RomHelper. On API 23 and later, "VIVO" devices go to VivoOverlayPermission and
 * all others to the platform settings page. API 22 "OPPO" devices use VendorPermissionIntents, and
 * other older devices are neither sent anywhere nor reported as denied.
 */
package app.install.util;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗（浮动窗口）权限工具类
 * <p>
 * 支持多种 ROM 的兼容性检测，包括 OPPO、VIVO。
 */
public class OverlayPermission {

    /**
     * 发起悬浮窗权限请求
     *
     * @param fragment    当前 Fragment
     * @param requestCode 请求码
     */
    public static void requestOverlayPermission(Fragment fragment, int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (RomHelper.isVivo()) {
                    VivoOverlayPermission.requestPermission(fragment, requestCode);
                } else if (fragment.getActivity() != null) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + fragment.getContext().getPackageName()));
                    // The request goes through the activity, so the result arrives in the
                    // activity's onActivityResult with this request code.
                    fragment.getActivity().startActivityForResult(intent, requestCode);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && RomHelper.isOppo()) {
                VendorPermissionIntents.startVendorPermissionPage(fragment, requestCode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 判断当前是否已授权悬浮窗权限
     *
     * @param context Context
     * @return true 表示已授权
     */
    public static boolean canDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomHelper.isVivo()) {
                return VivoOverlayPermission.hasPermission(context);
            }
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && RomHelper.isOppo()) {
            // Android 5.1 (API 22) 的 OPPO 机型需查询厂商权限
            return VendorPermissionIntents.hasVendorOverlayPermission(context);
        }
        // Below API 23, outside the API 22 "OPPO" case, the permission is reported as granted.
        return true;
    }
}

/*
 * Opens a vendor security-center page where the user can grant the overlay permission, and checks
 * that permission, delegating both to PermissionHelper. startVendorPermissionPage builds a list of
 * explicit candidate intents and hands it to PermissionHelper.findResolvableIntent. It then starts
 * the returned intent for a result.
 */
package app.install.util;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 厂商自定义权限页 Intent 工具类
 * <p>
 * 适配 OPPO 等厂商的定制系统，供 {@link OverlayPermission} 使用。
 */
public class VendorPermissionIntents {

    /**
     * 构建 Intent 并跳转到权限管理页面
     */
    public static void startVendorPermissionPage(Fragment fragment, int requestCode) {
        // When the helper returns null, nothing is started.
        Intent intent = PermissionHelper.findResolvableIntent(fragment.getContext(), buildVendorIntents(fragment.getContext()));
        if (intent != null) {
            try {
                // The result is delivered to the activity's onActivityResult, not the fragment's,
                // and a fragment with no activity opens nothing.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                // Failures while starting the activity are printed and ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询厂商悬浮窗权限是否已授予
     */
    public static boolean hasVendorOverlayPermission(Context context) {
        // Delegates entirely to PermissionHelper.hasOverlayPermission, and the candidate list
        // below plays no part in the check.
        return PermissionHelper.hasOverlayPermission(context);
    }

    /**
     * 构建所有厂商的权限页 Intent 列表
     */
    private static List<Intent> buildVendorIntents(Context context) {
        // Returns eleven explicit component intents across three security-center packages, in the
        // order they are handed to the helper. None sets an action, so each can reach only its
        // named activity.
        List<Intent> intents = new ArrayList<>();

        // OPPO 权限管理
        Intent intent = new Intent();
        intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
        intents.add(intent);

        // A new Intent is created for each candidate because the list stores references. Reusing
        // one object would leave every entry pointing at the last component set.
        intent = new Intent();
        // Some candidates also carry this app's package name as the "packageName" extra, while the
        // others carry no extras.
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
        intents.add(intent);

        // COLOR 权限管理
        intent = new Intent();
        intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.PermissionTopActivity");
        intents.add(intent);

        intent = new Intent();
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName("com.color.safecenter", "com.color.safecenter.SecureSafeMainActivity");
        intents.add(intent);

        // OPPO 权限管理
        intent = new Intent();
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionTopActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.oppo.safe", "com.oppo.safe.SecureSafeMainActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionAppListActivity");
        intents.add(intent);

        return intents;
    }
}

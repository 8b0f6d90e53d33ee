/*
 * Sends the user to a screen where overlay permission can be granted and reports whether it is
 * granted. requestPermission tries a ranked list of vendor activities through PermissionHelper and
 * falls back to the system overlay settings for this package. The result goes to the host activity
 * under the caller's request code.
 */
package app.install.util;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * vivo 系统的悬浮窗权限：优先打开厂商权限页，没有时打开系统悬浮窗设置页。
 */
public class VivoOverlayPermission {

    public static void requestPermission(Fragment fragment, int requestCode) {
        Context context = fragment.getContext();
        // The first intent in list order that resolves is used, so list order is priority order.
        Intent intent = PermissionHelper.findResolvableIntent(context, buildVendorIntents(context));
        if (intent == null) {
            // The package: URI opens this app's own entry on the overlay settings screen.
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
        }
        // The request is started on the host activity, not the fragment, so the result reaches the
        // activity's onActivityResult. A detached fragment starts nothing and no result arrives.
        if (fragment.getActivity() != null) {
            fragment.getActivity().startActivityForResult(intent, requestCode);
        }
    }

    public static boolean hasPermission(Context context) {
        return PermissionHelper.hasOverlayPermission(context);
    }

    /**
     * All three intents are explicit, built with setClassName. The first two pass this package
     * under the "packagename" extra, and the third passes no extra.
     */
    private static List<Intent> buildVendorIntents(Context context) {
        List<Intent> intents = new ArrayList<>();

        // i管家 权限管理
        Intent intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
        intents.add(intent);

        intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
        intents.add(intent);

        intent = new Intent();
        intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager");
        intents.add(intent);

        return intents;
    }
}

/*
 * Starts system activities to install a local APK, launch an installed package or uninstall one.
 * installApk first opens file-mode read access on the APK and its parent directories under the
 * app's files directory. It then sends a view intent whose data is a FileProvider content URI on
 * API 24 and later, or a file URI before that. The other two methods need only a package name.
 */
package app.install.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * APK 安装 / 启动 / 卸载工具类
 */
public class ApkInstaller {

    /**
     * 对应用 files 目录下的路径及其上级目录逐级设置所有用户可读（目录可进入）权限，仅所有者可写
     */
    private static void chmodRecursive(Context context, String path) {
        // Recursion stops at the first path outside getFilesDir(), or at a null from getParent.
        // For filesDir/apk/a.apk it makes a.apk world-readable, then makes apk and filesDir
        // readable and traversable, then stops at the parent of filesDir.
        if (path == null || !path.startsWith(context.getFilesDir().getAbsolutePath())) return;
        try {
            File file = new File(path);
            file.setReadable(true, false);
            if (file.isDirectory()) {
                file.setExecutable(true, false);
            }
            chmodRecursive(context, file.getParent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安装 APK
     *
     * @param activity Activity 用于启动安装器
     * @param apkPath  APK 文件路径
     */
    public static void installApk(Activity activity, String apkPath) {
        try {
            chmodRecursive(activity, apkPath);
            File apkFile = new File(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", apkFile);

                // 授权 URI 权限给所有能打开该 APK 的应用（安装器）
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // Data and type are set before the query so that only activities accepting an APK
                // match. Each matching package then gets read and write access to the URI.
                List<ResolveInfo> resInfoList = activity.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    activity.grantUriPermission(resolveInfo.activityInfo.packageName, apkUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动已安装的应用
     *
     * @param context     Context
     * @param packageName 包名
     * @return true 表示成功启动
     */
    public static boolean launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // A null launch intent, from an absent package or one with no launcher activity, gives
        // false.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 卸载应用
     *
     * @param context     Context
     * @param packageName 包名
     */
    public static void uninstallApp(Context context, String packageName) {
        try {
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

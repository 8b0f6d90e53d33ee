/*
 * Queries PackageManager for an installed package by name. getPackageInfo is the single lookup
 * that the other two methods build on, and it returns null when the package is not installed.
 */
package app.install.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import app.model.IconItem;

/**
 * 包信息查询工具类
 * <p>
 * 提供已安装应用包信息的查询能力。
 */
public class PackageInspector {

    /**
     * 检测指定包名应用是否已安装
     *
     * @param context     Context
     * @param packageName 包名
     * @return true 表示已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        // Because absence is reported through an exception in getPackageInfo, each check of a
        // missing package also prints a stack trace.
        return packageInfo != null;
    }

    /**
     * 获取应用包信息（含签名）
     *
     * @param context     Context
     * @param packageName 包名
     * @return PackageInfo 或 null
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // GET_SIGNATURES adds signing certificates to the result. A missing package throws
            // NameNotFoundException, which is printed and turned into null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * 从已安装应用的包信息构建 IconItem
     *
     * @param context     Context
     * @param packageName 包名
     * @return IconItem 对象（仅填充应用图标），未安装时返回 null
     */
    public static IconItem getAppInfo(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        // A null result means the package is not installed, and no partial item is returned.
        if (packageInfo != null) {
            IconItem item = new IconItem();
            // Only the icon is copied into the returned item, so its other fields keep whatever
            // IconItem sets by default.
            item.icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
            // 以下信息仅读取，未写入返回对象
            CharSequence name = packageInfo.applicationInfo.loadLabel(context.getPackageManager());
            String apkPath = packageInfo.applicationInfo.publicSourceDir;
            File apkFile = new File(apkPath);
            long size = apkFile.length();
            int externalStorage = packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            String packageInfoName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            return item;
        }
        return null;
    }
}

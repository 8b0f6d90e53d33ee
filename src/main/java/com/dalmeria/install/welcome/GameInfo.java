/*
 * Fixed install metadata: the game package name, a mutable static that starts empty, and fixed
 * size and message strings.
 */
package com.dalmeria.install.welcome;

public class GameInfo {
    public static String APK_PACKAGE_NAME = "";

    //获取 apk大小
    public static final String getApkSize() {
        return "86551059";
    }

    //总大小
    public static final String getTotalSize() {
        return "312227214";
    }

    public static final String getHanHuaInfo() {
        return "";
    }

}

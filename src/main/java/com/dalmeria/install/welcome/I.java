package com.dalmeria.install.welcome;

public class I {
    public static String APK_PACKAGE_NAME = "";

    //获取 apk大小
    public static final String getIApkSize() {
        return "86551059";
    }

    //总大小
    public static final String getITotalSize() {
        return "312227214";
    }

    public static final String getHanHuaInfo() {
        return "";
    }

}

/*
 * Chooses between Chinese UI text and English translations from a fixed map, and picks a help page
 * URL, based on the device locale. localize and getHelpUrl test only whether the configuration
 * locale's language is "zh". isChineseLocale is a separate test that also checks the country. The
 * map is filled once in the static initializer and only read afterwards.
 */
package app.install.util;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 本地化文本 + 帮助 URL 统一入口
 *
 * 职责：
 *  1. 检测当前 Locale 是否为中文环境
 *  2. 中文时直接返回原文，其他语言时返回 UI_TEXT_MAP 中的英文翻译
 *  3. 根据 Locale 返回对应的帮助文档 URL
 */
public class LocalizedStrings {

    /**
     * 可本地化的 UI 文本键值映射
     * 中文 → 英文
     */
    private static final Map<String, String> UI_TEXT_MAP = new HashMap<>();

    static {
        // Keys are the exact Chinese source strings, including full-width punctuation, trailing
        // "~" and embedded markup, so callers must pass identical text for a translation to be
        // found.
        UI_TEXT_MAP.put("SD卡读写权限", "Read and write permission of the SD card");
        UI_TEXT_MAP.put("未开启", "Not open");
        UI_TEXT_MAP.put("存储空间", "Storage space");
        UI_TEXT_MAP.put("OBB目录访问权限", "Permission to access the OBB directory");
        UI_TEXT_MAP.put("未授权", "Unauthorized");
        UI_TEXT_MAP.put("DATA目录访问权限", "DATA Directory access permission");
        UI_TEXT_MAP.put("重新安装", "Reinstallation");
        UI_TEXT_MAP.put("已授权", "Authorized");
        UI_TEXT_MAP.put("请开启SD卡读写权限，否则无法解压安装游戏~", "Please enable read and write permissions on the SD card, otherwise the game cannot be decompressed and installed.");
        UI_TEXT_MAP.put("请开启安装未知应用权限，否则无法解压安装游戏~", "Please enable the permission to install unknown applications, otherwise the game cannot be decompressed to install.");
        UI_TEXT_MAP.put("正在检测安装环境，请稍后...", "Checking installation environment, please wait...");
        UI_TEXT_MAP.put("未授权，点击授权", "Not authorized, click Authorize");
        UI_TEXT_MAP.put("重新检测", "Recheck");
        UI_TEXT_MAP.put("重新解压", "Re Unzip");
        UI_TEXT_MAP.put("打开游戏", "Open the game");
        UI_TEXT_MAP.put("手动安装", "Manual Install");
        UI_TEXT_MAP.put("授权失败，游戏将无法正常运行，请点击“确定”前往权限管理授予该游戏“读写存储”权限。", "If the authorization fails, the game will not run normally,please click \"OK\" to go to the permission management to grant \"Read/write storage\" permission to the game.");
        UI_TEXT_MAP.put("已开启", "Opened");
        UI_TEXT_MAP.put("未开启，点击开启权限", "If no, click to enable permission");
        UI_TEXT_MAP.put("当前剩余", "current remaining");
        UI_TEXT_MAP.put("当前存储空间不足，请先清理手机空间~", "The current storage space is insufficient.Please clean up the mobile phone space.");
        UI_TEXT_MAP.put("正在解压安装包，进度", "Unpacking installation package,progress");
        UI_TEXT_MAP.put("解压失败，请重试", "Decompression failed. Please try again");
        UI_TEXT_MAP.put("正在安装游戏中，请稍后...", "Installing the game, please wait...");
        UI_TEXT_MAP.put("环境检测正常，请点击下方按钮进行安装~", "Environment check is normal, please click the button below to install.");
        UI_TEXT_MAP.put("游戏安装中...您也可以手动安装~", "Game installation... You can also manually install.");
        UI_TEXT_MAP.put("提示", "Tips");
        UI_TEXT_MAP.put("您已安装该游戏，点击“打开”即可进入游戏，若想重置游戏进度，可选择卸载旧版本再安装新版～", "You have installed the game, click \"open\" to enter the game,to reset the game progress, you can choose to uninstall the old version and install the new version.");
        UI_TEXT_MAP.put("卸载旧版本", "Uninstall the previous version");
        UI_TEXT_MAP.put("您已成功安装游戏，祝您游戏愉快~", "You have successfully installed the game, Have a nice game.");
        UI_TEXT_MAP.put("打开", "Open");
        UI_TEXT_MAP.put("复制成功~", "Copy successfully~");
        // This key and "打开" both translate to "Open".
        UI_TEXT_MAP.put("前往开启", "Open");
        UI_TEXT_MAP.put("前往授权", "Go to Authorization");
        UI_TEXT_MAP.put("悬浮窗权限", "Display over others apps");
        UI_TEXT_MAP.put("解压数据包文件需要获取相关权限，您可以点击前往授权按钮，进入授权页面，按以下步骤完成授权：<br>1、点击【前往授权】,进入授权页面<br>2、点击新建文件夹，文件夹必须为游戏包名", "To decompress the package file, you need to obtain relevant permissions. You can enter the authorization page and complete the authorization as follows:<br>1. Click [Go to Authorization]<br>2. Create a new folder. The folder name must be the game package name");
        UI_TEXT_MAP.put("如何创建？", " How to create it?");
        // This key starts with a newline, so the caller's text must include it to match.
        UI_TEXT_MAP.put("\n3、点击底部【使用这个文件夹】", "\n3. Click [Use this folder] at the bottom");
        // The key itself contains %s, so the string must be formatted after it is localized.
        // Formatting first produces text that no longer matches any key.
        UI_TEXT_MAP.put("由于您系统的特殊性，检测到您<font color=\"#DC5342\">【%s】</font>以下权限未开启，强烈建议您开启，这样我们能更好的引导您完成整个游戏安装～", "Due to the particularity of your system, it has been detected that the following permissions for <font color=\"#DC5342\">【%s】</font> are not enabled. It is strongly recommended that you enable them so that we can better guide you through the entire process. Game installation~");
        UI_TEXT_MAP.put("温馨提示", "Reminder");
        UI_TEXT_MAP.put("确定", "OK");
        UI_TEXT_MAP.put("1,点击新建文件夹", "1.Click [CREATE NEW FOLDER]");
        UI_TEXT_MAP.put("下一步", "Next");
        UI_TEXT_MAP.put("上一步", "Previous");
        UI_TEXT_MAP.put("2,把包名粘贴到【文件夹名称】", "2.Paste the package name to [Folder name]");
        UI_TEXT_MAP.put("3,点击底部【使用此文件夹】完成授权", "3.Click [USE THIS FOLDER] at the bottom");
        UI_TEXT_MAP.put("已为您复制好包名，请直接黏贴新建文件夹", "The package name has been copied for you, please paste the new folder directly");
        UI_TEXT_MAP.put("授权成功", "Authorization successful");
        UI_TEXT_MAP.put("取消", "Cancel");
    }

    /**
     * 判断当前 Locale 是否为中文环境
     *
     * @param context Context，用于获取当前配置
     * @return true 表示当前为中文环境
     */
    public static boolean isChineseLocale(Context context) {
        try {
            Locale locale;
            // On API 24 and later the first entry of the locale list is used. API 21 to 23 read
            // the single configuration locale, and anything older always reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = context.getResources().getConfiguration().getLocales();
                locale = localeList.get(0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = context.getResources().getConfiguration().locale;
            } else {
                return false;
            }

            if (locale != null) {
                String lang = locale.getLanguage();
                // getDisplayCountry() names the country in the default locale's language, so "中国"
                // matches only when that default locale shows country names in Chinese.
                String country = locale.getDisplayCountry();
                // The language test is whether lang is a suffix of "zh", which includes "zh"
                // itself.
                if ("zh".endsWith(lang) && "中国".equals(country)) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        // Any exception during the lookup also falls through to false.
        return false;
    }

    /**
     * 获取本地化文本
     *
     * @param context Context，用于获取当前 Locale
     * @param chineseText 原始中文文本
     * @return 中文环境返回原文，其他语言环境返回翻译
     */
    public static String localize(Context context, String chineseText) {
        // Unlike isChineseLocale, any "zh" language counts here whatever the country, for example
        // zh-TW. The deprecated configuration.locale is read on every API level.
        boolean chineseLocale = "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
        if (chineseLocale) {
            return chineseText;
        }
        // This is an exact-string HashMap lookup, and a null chineseText simply finds nothing.
        String translated = UI_TEXT_MAP.get(chineseText);
        // A text with no entry comes back unchanged, so untranslated strings show in Chinese in
        // every locale.
        if (translated == null) {
            // 兜底：返回原文
            return chineseText;
        }
        return translated;
    }

    /**
     * Uses the same "zh" language test as localize to choose between the Chinese and English help
     * pages.
     */
    public static String getHelpUrl(Context context) {
        if ("zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
            return "http://i1.resource.appstore.example/store/explain/jk/index.html";
        } else {
            return "http://i1.resource.appstore.example/store/explain/jk/index_en.html";
        }
    }
}

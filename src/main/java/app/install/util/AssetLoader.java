/*
 * Reads files bundled in the APK's assets. Images are decoded into bitmaps tagged as xhdpi, and
 * text is read line by line, which loadPromotionConfig then parses into an AppInfo. The three logo
 * helpers only fix the asset path they pass to loadBitmap.
 */
package app.install.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import app.model.AppInfo;

/**
 * assets 资源加载工具类
 * <p>
 * 统一管理从 assets 目录加载 Bitmap / 文本 / JSON 配置的逻辑。
 */
public class AssetLoader {

    /**
     * 从 assets 目录加载 Bitmap
     *
     * @param context Context
     * @param assetPath assets 下的相对路径，如 "ccdata/game.png"
     * @return 解码后的 Bitmap，失败返回 null
     */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        Bitmap bitmap = null;
        AssetManager am = context.getResources().getAssets();
        try {
            // A missing asset throws IOException, which is printed and leaves the result null.
            InputStream is = am.open(assetPath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // Marking the bitmap as 320 dpi makes the framework scale it relative to that density
            // when it is drawn on screens of other densities.
            bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 加载游戏 Logo (ccdata/game.png)
     */
    public static Bitmap loadGameLogo(Context context) {
        return loadBitmap(context, "ccdata/game.png");
    }

    /**
     * 加载 Logo (ccdata/logo.png)
     */
    public static Bitmap loadLogo(Context context) {
        return loadBitmap(context, "ccdata/logo.png");
    }

    /**
     * 加载 Pm Logo (ccdata/pm_logo.png)
     */
    public static Bitmap loadPmLogo(Context context) {
        return loadBitmap(context, "ccdata/pm_logo.png");
    }

    /**
     * 读取 assets 下的文本文件内容（各行直接拼接）
     *
     * @return 文本内容，读取失败时返回已读到的部分
     */
    public static String readAssetText(Context context, String assetPath) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(assetPath);
            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips line terminators and nothing is added back, so "a\nb" yields "ab".
            // JSON still parses unless a string literal spans lines.
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 从 assets/ccdata/data.json 解析推广配置
     *
     * @return AppInfo 对象，文件内容为空时返回 null
     */
    public static AppInfo loadPromotionConfig(Context context) {
        AppInfo appInfo = new AppInfo();
        try {
            String content = readAssetText(context, "ccdata/data.json");
            // An empty string covers a missing, unreadable or empty file, and all three are
            // reported as null.
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            // A parse error throws before any field is set, so the caller gets an AppInfo with
            // nothing assigned rather than null.
            JSONObject jsonObject = new JSONObject(content);

            // optString yields "" for an absent key and optInt falls back to 0, so missing keys
            // never throw.
            appInfo.title = jsonObject.optString("topPromotion");
            appInfo.url = jsonObject.optString("bottomPromotion");
            appInfo.path = jsonObject.optString("promotionAppName");
            appInfo.count = jsonObject.optInt("type", 0);

            appInfo.summary = jsonObject.optString("topPromotion_pm");
            appInfo.author = jsonObject.optString("bottomPromotion_pm");
            appInfo.version = jsonObject.optString("promotionAppName_pm");

        } catch (Exception e) {
            // 解析失败不影响主流程
        }
        return appInfo;
    }
}

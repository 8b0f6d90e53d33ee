/*
 * Identifies the device ROM by reading system properties through the getprop command. The result
 * is cached in static fields, so the probing runs once per process. isOppo and isVivo are thin
 * checks on that cached tag.
 */
package app.install.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomHelper {
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_OPPO_VERSION_NAME = "ro.build.version.opporom";
    private static final String KEY_SMARTISAN_VERSION_NAME = "ro.smartisan.version";
    private static final String KEY_VIVO_VERSION_NAME = "ro.vivo.os.version";

    /**
     * Null until the first matchesRom call. After that, every call compares against it without
     * starting any process.
     */
    private static String romName;
    /**
     * Holds the value that decided romName: the matching property, Build.DISPLAY, or "unknown".
     */
    private static String systemProp;

    public static boolean isOppo() {
        return matchesRom("OPPO");
    }

    public static boolean matchesRom(String match) {
        if (romName != null) {
            return romName.equals(match);
        }

        // Properties are probed in a fixed order and the first non-empty one wins, so a device
        // that sets several gets the earlier tag. Each probe starts one process.
        if (!TextUtils.isEmpty(systemProp = readSystemProp(KEY_MIUI_VERSION_NAME))) {
            romName = "MIUI";
        } else if (!TextUtils.isEmpty(systemProp = readSystemProp(KEY_EMUI_VERSION_CODE))) {
            romName = "EMUI";
        } else if (!TextUtils.isEmpty(systemProp = readSystemProp(KEY_OPPO_VERSION_NAME))) {
            romName = "OPPO";
        } else if (!TextUtils.isEmpty(systemProp = readSystemProp(KEY_VIVO_VERSION_NAME))) {
            romName = "VIVO";
        } else if (!TextUtils.isEmpty(systemProp = readSystemProp(KEY_SMARTISAN_VERSION_NAME))) {
            romName = "SMARTISAN";
        } else {
            systemProp = Build.DISPLAY;
            if (systemProp.toUpperCase().contains("FLYME")) {
                romName = "FLYME";
            } else {
                systemProp = "unknown";
                // The fallback tag is the uppercased manufacturer, so match strings must be
                // uppercase: a manufacturer "abc" yields "ABC".
                romName = Build.MANUFACTURER.toUpperCase();
            }
        }
        return romName.equals(match);
    }

    private static String readSystemProp(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is read. An unset property gives an empty line or null,
            // and TextUtils.isEmpty treats both as absent.
            line = input.readLine();
            input.close();
            p.destroy();
        } catch (IOException ex) {
            Log.e("RomHelper", "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isVivo() {
        return matchesRom("VIVO");
    }
}

/*
 * Wraps Logcat output behind one static on/off switch. Both methods turn their arguments into text
 * with String.valueOf, so null arguments print as "null".
 */
package app.util;

import android.util.Log;

public class LogUtil {
    public static boolean enabled = true;//是否开启调试模式 可以在初始化的时候看情况赋值

    public static void debug(Object tag, Object msg) {
        if (enabled) {
            try {
                Log.d(String.valueOf(tag), String.valueOf(msg));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments are joined with " , " and keep a trailing separator, so info("a", 1) logs "a , 1 ,
     * " under the tag "Logger".
     */
    public static void info(Object... msg) {
        if (enabled) {
            StringBuffer result = new StringBuffer();
            for (Object s :
                    msg) {
                result.append(String.valueOf(s)).append(" , ");
            }
            Log.i("Logger", String.valueOf(result));
        }
    }
}

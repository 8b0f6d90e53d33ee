/*
 * Stores one floating-window position as x and y in a private SharedPreferences file. DragLayout
 * and FloatGuide write it and FloatWindowBase reads it.
 */
package app.floatwindow;

import android.content.Context;
import android.content.SharedPreferences;

public class PositionStore {
    public static void savePosition(Context context, int x, int y) {
        context.getSharedPreferences("FW_POINT", Context.MODE_PRIVATE)
                .edit()
                .putInt("x", x)
                .putInt("y", y)
                .commit();
    }

    public static int[] loadPosition(Context context) {
        int[] point = new int[2];
        SharedPreferences saved = context.getSharedPreferences("FW_POINT", Context.MODE_PRIVATE);
        // Missing keys read as 0, so with nothing stored the window opens at the top-left corner.
        point[0] = saved.getInt("x", 0);
        point[1] = saved.getInt("y", 0);
        return point;
    }
}

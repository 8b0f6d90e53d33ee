/*
 * Shows a message for a chosen number of milliseconds by re-showing one long toast on the main
 * looper. The toast, handler and pending runnable are static and shared, so each new call cancels
 * the previous toast and its schedule first.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper {
    private static Toast toast;
    private static Handler handler;
    private static Runnable hideRunnable;

    public static void showToast(final Context context, final String message, final int duration) {
        // 取消之前的Toast和Handler
        if (toast != null) {
            toast.cancel();
        }
        if (handler == null) {
            // The handler is created once, on the main looper of the first context passed in, and
            // is reused by later calls.
            handler = new Handler(context.getMainLooper());
        }
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }

        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);

        hideRunnable = new Runnable() {
            final long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                // The time is measured from the runnable's creation. With a duration of 5000, the
                // toast is shown at 0, 2000 and 4000 ms; at 6000 ms the elapsed time exceeds 5000,
                // so it is cancelled.
                if (System.currentTimeMillis() - startTime < duration) {
                    toast.show();
                    // Toast显示后每2秒重新显示一次
                    handler.postDelayed(this, 2000);
                } else {
                    toast.cancel();
                    // 移除Runnable
                    handler.removeCallbacks(this);
                }
            }
        };

        handler.post(hideRunnable);
    }
}

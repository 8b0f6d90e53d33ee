/*
 * Keeps one process-wide guide overlay and shows or removes it on demand. getInstance builds it
 * from the application context and a main-thread Handler. Construction stores a starting position,
 * and the panel built lazily by show reads that position when it is created and again each time it
 * is shown. dismiss drops the panel, so the next show builds a new one starting at step one.
 */
package app.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.DensityUtil;

public class FloatGuide extends HandlerBase {

    private volatile static FloatGuide instance;
    private GuidePanel layout;


    public FloatGuide(
            Context context,
            Handler handler) {
        super(context, handler);
        // Overwrites any stored position with (30dp, 50dp) each time an instance is built, which
        // the singleton makes happen once per process.
        PositionStore.savePosition(context, DensityUtil.dpToPx(context,30), DensityUtil.dpToPx(context,50));
    }


    /**
     * Double-checked locking on the volatile field; the application context avoids holding on to
     * the caller's Activity.
     */
    public static FloatGuide getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatGuide.class) {
                if (instance == null) {
                    instance = new FloatGuide(context.getApplicationContext(), new Handler(Looper.getMainLooper()));
                }
            }
        }
        return instance;
    }

    private void showGuide() {
        if (layout == null) {
            // A panel closed by its own close button stays cached here, so the next show re-adds
            // it with whichever step row was last visible.
            layout = new GuidePanel(context, handler, new FloatWindowBase.PositionListener() {
                @Override
                public void onPositionChanged(int x, int y) {
                }
            });
        }
        layout.show();
    }

    public void dismiss() {
        if (layout != null) {
            layout.hide();
            layout = null;
        }
    }

    public void show() {
        showGuide();
    }

    @Override
    public void handleMessage(Message msg) {

    }
}

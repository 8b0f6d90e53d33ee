/*
 * Base for floating overlay windows managed through WindowManager. The constructor has the
 * subclass build a DragLayout root and links the root back to this window, so drags call moveTo.
 * It also builds LEFT|TOP layout params from the stored position. show attaches the root, or
 * refreshes it if it is already attached. hide and detach remove it, and detach also reports the
 * last position to the listener.
 */
package app.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public abstract class FloatWindowBase {
    private DragLayout rootView;
    protected WindowManager windowManager;
    private PositionListener listener;
    protected WindowManager.LayoutParams layoutParams;
    protected Context context;

    public FloatWindowBase(
            Context context,
            Handler handler,
            PositionListener listener) {
        this.listener = listener;
        // Assigned before createView runs, because subclasses build their views with this context
        // while their own constructors have not yet finished.
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        // The root must be a DragLayout, or the cast throws; DragLayout then holds this window as
        // its drag target.
        rootView = (DragLayout) createView();
        rootView.setFwBaseView(this);
        bindView(rootView);
        initParams(context);

    }


    public abstract void bindView(View rootView);


    public abstract View createView();

    public void show() {
        rootView.setPersistPosition(true);
        // Reloads the stored position on each show, so a position saved by a drag or by FloatGuide
        // applies even to a window built earlier.
        int[] point = PositionStore.loadPosition(context);
        layoutParams.x = point[0];
        layoutParams.y = point[1];
        if (rootView.getParent() == null) {
            windowManager.addView(rootView, layoutParams);
        } else {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Final because DragLayout relies on it to reposition the window; it does nothing visible
     * until the root is attached.
     */
    public final void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        updateView();
    }

    public void initParams(Context context) {

        layoutParams = new WindowManager.LayoutParams();
        // Overlay window type: system alert on vivo, application overlay on API 26+, phone type below
        if (Build.DEVICE.toLowerCase().contains("vivo")) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        }




        layoutParams.format = PixelFormat.RGBA_8888;

        // Not touch-modal, so touches outside the window reach the windows behind it; not
        // focusable, so it never takes key or input focus.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Top-left gravity makes x and y offsets from the screen's top-left corner, matching the
        // values DragLayout computes.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        int[] point = PositionStore.loadPosition(context);
        layoutParams.x = point[0];
        layoutParams.y = point[1];

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }


    /**
     * Unlike hide, detach reports the position the window had when it was removed, including one
     * set by dragging.
     */
    public void detach(){
        removeView();
        if (listener != null) {
            listener.onPositionChanged(
                    layoutParams.x, layoutParams.y);
        }
    }

    public void hide() {
        removeView();
    }

    public void removeView() {
        // Only an attached root is removed, so calling hide or detach twice removes nothing the
        // second time.
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    public void updateView() {
        if (rootView != null && rootView.getParent() != null) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    public interface PositionListener {
        void onPositionChanged(int x, int y);
    }

}

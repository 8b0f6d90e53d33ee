/*
 * Turns a horizontal LinearLayout into the drag handle of a floating window. Touches that stay
 * within a small slop go to the child views, so their buttons still work. Once the finger travels
 * past the slop, the layout takes over the gesture and moves the owning FloatWindowBase through
 * moveTo. When the finger lifts or the gesture is cancelled, it can also save the final spot
 * through PositionStore. Call setFwBaseView before any drag can move a window.
 */
package app.floatwindow;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.util.LogUtil;

public class DragLayout extends LinearLayout {
    private float downX;
    private float downY;
    /**
     * Top of the visible display frame, read at each touch-down and subtracted from raw Y so the
     * window's y stays in the coordinates of a LEFT|TOP window.
     */
    private int statusBarHeight;
    private FloatWindowBase baseView;

    /**
     * Pixel distance the finger must move before a drag starts: 5dp times the density, truncated,
     * so 15 px at density 3.
     */
    private int touchSlop;
    private boolean dragging = false;

    /**
     * When false, a finished drag only moves the window and leaves the stored position as it was;
     * FloatWindowBase.show resets this to true.
     */
    private boolean persistPosition = true;

    public DragLayout(Context context) {
        super(context);
        touchSlop = (int) (5 * context.getResources().getDisplayMetrics().density);
    }

    public void setPersistPosition(boolean persistPosition) {
        this.persistPosition = persistPosition;
    }

    /**
     * Sees every event before the children do. Returning true on a move past the slop makes the
     * framework send the children a cancel and route the rest of the gesture to onTouchEvent. The
     * downX and downY recorded here are then used there, since onTouchEvent never gets that
     * touch-down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();

                Rect rect = new Rect();
                getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;

                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    return true;
                }

                float tempX = ev.getX();
                float tempY = ev.getY();
                int offsetX = (int) Math.abs(tempX - downX);
                int offsetY = (int) Math.abs(tempY - downY);
                // The slop is tested on each axis alone: a 10 px move in both X and Y is not a
                // drag at a 15 px slop.
                if (offsetY > touchSlop || offsetX > touchSlop) {
                    dragging = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                break;
            }
        }

        return dragging;
    }

    /**
     * Reached for touches that no child consumed, or for the rest of a gesture after interception.
     * Always returning true keeps the moves and the final up or cancel coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();

                Rect rect = new Rect();
                getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;

                dragging = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    // Subtracting the touch-down offset inside the view keeps the finger on the
                    // same spot of the window: raw (300, 500), down (40, 20) and a 72 px status
                    // bar give x=260, y=408.
                    int x = (int) (ev.getRawX() - downX);
                    int y = (int) (ev.getRawY() - downY - statusBarHeight);
                    if(baseView != null) {
                        baseView.moveTo(x, y);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    int x = (int) (ev.getRawX() - downX);
                    int y = (int) (ev.getRawY() - downY - statusBarHeight);
                    if(baseView != null) {
                        baseView.moveTo(x, y);
                    }

                    // Only the position where the finger lifts is stored; the intermediate moves
                    // only update the window layout.
                    if (persistPosition) {
                        PositionStore.savePosition(getContext(), x, y);
                    }
                    LogUtil.info("FWLayout", "x=" + x + ", y=" + y);
                }
                break;

            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture is finished like a lift, so the window stays where it was
                // last dragged and that spot can be stored.
                if (dragging) {
                    int x = (int) (ev.getRawX() - downX);
                    int y = (int) (ev.getRawY() - downY - statusBarHeight);
                    if(baseView != null) {
                        baseView.moveTo(x, y);
                    }
                    if (persistPosition) {
                        PositionStore.savePosition(getContext(), x, y);
                    }
                    LogUtil.info("FWLayout", "x=" + x + ", y=" + y);
                }
                break;

            }
        }

        return true;
    }

    public void setFwBaseView(FloatWindowBase baseView){
        this.baseView = baseView;
    }

}

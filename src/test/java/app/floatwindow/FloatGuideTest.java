/*
 * Robolectric test that drives FloatGuide end to end. It covers the overlay's starting position
 * and window type, stepping forward and back through three instructions, and dragging by raw touch
 * events with the position saved on release. It also covers closing by the image control and by
 * dismiss, and a bare DragLayout outside any window. Device.guide yields the shown guide or null,
 * and PositionStore keeps the position between shows.
 */
package app.floatwindow;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.install.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DensityUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloatGuideTest {

    /**
     * onTouchEvent is called directly, bypassing dispatch. Each event uses the same down and event
     * time, with meta state 0.
     */
    private static void touch(DragLayout guide, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        guide.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void guideStepsThroughItsThreeStepsMovesAndCloses() {
        Application app = Device.setUp(0);
        FloatGuide.getInstance(app).show();
        DragLayout guide = Device.guide();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) guide.getLayoutParams();
        // With no saved position, the window starts at 30 dp by 50 dp, rounded by dpToPx.
        assertEquals(DensityUtil.dpToPx(app, 30), params.x);
        assertEquals(DensityUtil.dpToPx(app, 50), params.y);
        assertTrue(params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        assertEquals("1.Click [CREATE NEW FOLDER]", Device.texts(guide).get(0));
        Device.find(guide, "Next").performClick();
        assertEquals("2.Paste the package name to [Folder name]", Device.texts(guide).get(1));
        TextView next2 = Device.find(guide, "Next");
        // On step 2 the Next button carries a 13 dp left margin, compared through the same dpToPx
        // rounding.
        assertEquals(DensityUtil.dpToPx(app, 13), ((LinearLayout.LayoutParams) next2.getLayoutParams()).leftMargin);
        next2.performClick();
        assertEquals("3.Click [USE THIS FOLDER] at the bottom", Device.texts(guide).get(1));
        Device.find(guide, "Previous").performClick();
        assertEquals("2.Paste the package name to [Folder name]", Device.texts(guide).get(1));
        Device.find(guide, "Previous").performClick();
        assertEquals("1.Click [CREATE NEW FOLDER]", Device.texts(guide).get(0));

        // The asserted positions equal each point's offset from the down point: (60−10, 110−10)
        // gives (50, 100), and the release gives (110−10, 210−10), saved as (100, 200).
        touch(guide, MotionEvent.ACTION_DOWN, 10, 10);
        touch(guide, MotionEvent.ACTION_MOVE, 60, 110);
        assertEquals(50, params.x);
        assertEquals(100, params.y);
        touch(guide, MotionEvent.ACTION_UP, 110, 210);
        assertArrayEquals(new int[]{100, 200}, PositionStore.loadPosition(app));

        // The close control is the ImageView with empty text. Reopening afterwards starts at the
        // saved x of 100.
        Device.find(guide, ImageView.class, "").performClick();
        assertNull(Device.guide());
        FloatGuide.getInstance(app).show();
        assertEquals(100, ((WindowManager.LayoutParams) Device.guide().getLayoutParams()).x);
        FloatGuide.getInstance(app).dismiss();
        assertNull(Device.guide());

        // A DragLayout never added to a window receives a full sequence, including a second down
        // and a cancel. After the earlier dismiss and these events, the store reads (0, 0) instead
        // of (100, 200).
        DragLayout bare = new DragLayout(app);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            touch(bare, action, 30, 40);
        }
        assertArrayEquals(new int[]{0, 0}, PositionStore.loadPosition(app));
    }
}

/*
 * Robolectric test of CustomDialog built through its Builder. It checks the texts in order, the
 * button text colours, and the default and pressed backgrounds of the right RoundButton. It also
 * checks that a button click closes the dialog before its listener runs. The one-element array
 * lets the listener read the dialog, which is assigned only after the listener is created.
 */
package app.dialog;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.install.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void dialogShowsItsTextsAndEachButtonDismissesThenRunsItsListener() {
        Application app = Device.setUp(0);
        final List<String> clicks = new ArrayList<>();
        final CustomDialog[] dialog = new CustomDialog[1];
        dialog[0] = new CustomDialog.Builder(app)
                .setTitle("Title").setMessage("Message")
                .setLeftText("Left").setLeftTextColor(Color.GRAY)
                .setRightText("Right").setRightTextColor(Color.RED)
                .setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recording isShowing at click time and expecting false proves the dismiss
                        // happens before the listener.
                        clicks.add("right, showing " + dialog[0].isShowing());
                    }
                }).create();
        dialog[0].show();
        View root = dialog[0].getWindow().getDecorView();
        assertEquals(List.of("Title", "Message", "Left", "Right"), Device.texts(root));
        RoundButton right = Device.find(root, RoundButton.class, "Right");
        assertEquals(Color.RED, right.getCurrentTextColor());
        assertEquals(Color.GRAY, Device.find(root, "Left").getCurrentTextColor());

        // getCurrent returns the state-list entry for the current state, so toggling pressed
        // switches which GradientDrawable's colour is read.
        assertEquals(0x00000000, ((GradientDrawable) right.getBackground().getCurrent()).getColor().getDefaultColor());
        right.setPressed(true);
        assertEquals(0x0F000000, ((GradientDrawable) right.getBackground().getCurrent()).getColor().getDefaultColor());
        right.setPressed(false);

        right.performClick();
        assertEquals(List.of("right, showing false"), clicks);

        // The dialog is shown again to test the left button. That button has no listener, so its
        // click only dismisses and the click count stays 1.
        dialog[0].show();
        Device.find(root, "Left").performClick();
        assertFalse(dialog[0].isShowing());
        assertEquals(1, clicks.size());
        TextView left = Device.find(root, RoundButton.class, "Left");
        assertTrue(left.isClickable());
    }
}

/*
 * A TextView button whose background is a solid colour, with the given corner radii when fillet
 * is on, and another colour while it is pressed. Its text keeps the colour given.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

/**
 * Each of the four fields below feeds every rebuild of the background, so the setters can be
 * called in any order and the latest values always win.
 */
public class RoundButton extends TextView {
    private boolean fillet;
    private float[] cornerRadii;
    /**
     * Both colours stay 0 until set, and a colour of 0 paints a fully transparent shape.
     */
    private int backColor;
    private int backColorSelected;

    public RoundButton(Context context) {
        super(context);
    }

    public void setTextColori(int color) {
        setTextColor(color);
    }

    public void setFillet(boolean fillet) {
        this.fillet = fillet;
        updateBackground();
    }

    public void setCornerRadii(float[] cornerRadii) {
        this.cornerRadii = cornerRadii;
        updateBackground();
    }

    public void setBackColor(int color) {
        this.backColor = color;
        updateBackground();
    }

    public void setBackColorSelected(int color) {
        this.backColorSelected = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // The pressed entry must come before the empty state set, because StateListDrawable picks
        // the first entry that matches and the empty set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, shape(backColorSelected));
        states.addState(new int[]{}, shape(backColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radii apply only when fillet is on and an array has been given, otherwise corners stay
        // square; GradientDrawable reads eight values, an x and y radius per corner.
        if (fillet && cornerRadii != null) {
            drawable.setCornerRadii(cornerRadii);
        }
        return drawable;
    }
}

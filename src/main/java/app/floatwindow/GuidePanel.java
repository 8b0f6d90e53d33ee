/*
 * Builds the floating guide panel: a rounded, translucent DragLayout holding three step rows with
 * one visible at a time. Each row has a localized instruction. Next and back labels switch rows
 * through showOnly, and every row's close icon calls detach. The rows are plain views created in
 * createView, which the base constructor calls. Their state therefore lives only in the view tree
 * and the click listeners, so showing the panel again keeps the row that was last visible.
 */
package app.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.install.util.LocalizedStrings;
import app.util.DensityUtil;

public class GuidePanel extends FloatWindowBase {

    public GuidePanel(
            Context context,
            Handler handler,
            PositionListener listener) {
        // The base constructor calls createView, so the whole view tree exists before this
        // constructor returns.
        super(context, handler, listener);
    }

    @Override
    public void bindView(View rootView) {

    }

    @Override
    public View createView() {

        // Using DragLayout as the root makes the whole panel draggable, and FloatWindowBase
        // requires that type for its cast.
        LinearLayout rootview = new DragLayout(context);
        rootview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GradientDrawable background = new GradientDrawable();
        // The radius is in raw pixels, not dp.
        background.setCornerRadius(100);
        // Translucent black behind the white instruction text.
        background.setColor(Color.parseColor("#A0000000"));
        rootview.setBackgroundDrawable(background);


        // Each step row is a horizontal line of text, buttons and a close icon, centered
        // vertically, with 13dp padding at the sides.
        LinearLayout step1Row = new LinearLayout(context);
        step1Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        step1Row.setGravity(Gravity.CENTER_VERTICAL);
        step1Row.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);


        LinearLayout step2Row = new LinearLayout(context);
        step2Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        step2Row.setGravity(Gravity.CENTER_VERTICAL);
        step2Row.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);
        // Rows two and three start gone, so the panel first opens on step one; GONE rather than
        // INVISIBLE lets the panel wrap to the visible row only.
        step2Row.setVisibility(View.GONE);

        LinearLayout step3Row = new LinearLayout(context);
        step3Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        step3Row.setGravity(Gravity.CENTER_VERTICAL);
        step3Row.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);
        step3Row.setVisibility(View.GONE);


        TextView guide1 = new TextView(context);
        guide1.setTextColor(Color.parseColor("#ffffff"));
        guide1.setTextSize(12);
        // Each text goes through LocalizedStrings.localize with the literal as its key, so what is
        // shown depends on that lookup.
        guide1.setText(LocalizedStrings.localize(context,"1,点击新建文件夹"));


        TextView nextButton = new TextView(context);
        nextButton.setTextColor(Color.parseColor("#FFDC5342"));
        nextButton.setTextSize(12);
        nextButton.setText(LocalizedStrings.localize(context,"下一步"));
        // The 13dp padding on all sides enlarges the tap area of the small label.
        nextButton.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextButton.setLayoutParams(nextParams);

        // Moves forward from step one to step two and hides the other two rows.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener captures the row variables, so it switches rows in this panel only.
                showOnly(step2Row, step1Row, step3Row);
            }
        });


        ImageView closeButton = new ImageView(context);
        closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // detach removes the whole window and reports its current position to the listener given
        // to the constructor.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
            }
        });
        // Row one runs instruction, next, close from left to right.
        step1Row.addView(guide1);
        step1Row.addView(nextButton);
        step1Row.addView(closeButton);

        // Row two's back label sits at its left edge and returns to step one.
        TextView backButton = new TextView(context);
        backButton.setTextColor(Color.parseColor("#FFDC5342"));
        backButton.setTextSize(12);
        backButton.setText(LocalizedStrings.localize(context,"上一步"));
        backButton.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButton.setLayoutParams(backParams);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(step1Row,step2Row,step3Row);
            }
        });


        TextView guide2 = new TextView(context);
        guide2.setTextColor(Color.parseColor("#ffffff"));
        guide2.setTextSize(12);
        guide2.setText(LocalizedStrings.localize(context,"2,把包名粘贴到【文件夹名称】"));


        TextView nextButton2 = new TextView(context);
        nextButton2.setTextColor(Color.parseColor("#FFDC5342"));
        nextButton2.setTextSize(12);
        nextButton2.setText(LocalizedStrings.localize(context,"下一步"));
        nextButton2.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams nextParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A left margin separates the next label from the longer instruction text before it.
        nextParams2.leftMargin = DensityUtil.dpToPx(context, 13);
        nextButton2.setLayoutParams(nextParams2);

        // Moves forward from step two to step three.
        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showOnly(step3Row, step2Row, step1Row);
            }
        });


        ImageView closeButton2 = new ImageView(context);
        closeButton2.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
            }
        });
        // Row two runs back, instruction, next, close.
        step2Row.addView(backButton);
        step2Row.addView(guide2);
        step2Row.addView(nextButton2);
        step2Row.addView(closeButton2);


        TextView backButton2 = new TextView(context);
        backButton2.setTextColor(Color.parseColor("#FFDC5342"));
        backButton2.setTextSize(12);
        backButton2.setText(LocalizedStrings.localize(context,"上一步"));
        // No left padding here, because the row's own 13dp side padding already spaces this label
        // from the panel edge.
        backButton2.setPadding(0, DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams backParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButton2.setLayoutParams(backParams2);

        // Moves back from step three to step two.
        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(step2Row,step3Row,step1Row);

            }
        });




        TextView guide3 = new TextView(context);
        guide3.setTextColor(Color.parseColor("#ffffff"));
        guide3.setTextSize(12);
        // Step three is the last row and has no next label; it only offers back and close.
        guide3.setText(LocalizedStrings.localize(context,"3,点击底部【使用此文件夹】完成授权"));


        ImageView closeButton3 = new ImageView(context);
        closeButton3.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin keeps the close icon away from the instruction text, since no next label sits
        // between them on this row.
        closeParams.leftMargin = DensityUtil.dpToPx(context, 13);
        closeButton3.setLayoutParams(closeParams);

        closeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
            }
        });
        step3Row.addView(backButton2);
        step3Row.addView(guide3);
        step3Row.addView(closeButton3);



        // Rows are added in step order; only the one shown through showOnly takes up space.
        rootview.addView(step1Row);
        rootview.addView(step2Row);
        rootview.addView(step3Row);


        return rootview;
    }

    /**
     * Makes one row visible and sets every other given row to GONE, so exactly one step shows as
     * long as all three rows are passed in.
     */
    private void showOnly(View shown, View... hidden) {
        shown.setVisibility(View.VISIBLE);
        // Guards against a caller passing an explicit null array; with no extra arguments the
        // array is empty and the loop hides nothing.
        if(hidden != null) {
            for (View h : hidden) {
                h.setVisibility(View.GONE);
            }
        }
    }
}

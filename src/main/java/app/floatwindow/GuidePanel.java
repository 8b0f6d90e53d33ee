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
        super(context, handler, listener);
    }

    @Override
    public void bindView(View rootView) {

    }

    @Override
    public View createView() {

        LinearLayout rootview = new DragLayout(context);
        rootview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GradientDrawable basicbg = new GradientDrawable();
        basicbg.setCornerRadius(100);
        basicbg.setColor(Color.parseColor("#A0000000"));
        rootview.setBackgroundDrawable(basicbg);


        LinearLayout btn_ll = new LinearLayout(context);
        btn_ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btn_ll.setGravity(Gravity.CENTER_VERTICAL);
        btn_ll.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);


        LinearLayout btn_ll2 = new LinearLayout(context);
        btn_ll2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btn_ll2.setGravity(Gravity.CENTER_VERTICAL);
        btn_ll2.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);
        btn_ll2.setVisibility(View.GONE);

        LinearLayout btn_ll3 = new LinearLayout(context);
        btn_ll3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btn_ll3.setGravity(Gravity.CENTER_VERTICAL);
        btn_ll3.setPadding(DensityUtil.dpToPx(context, 13), 0, DensityUtil.dpToPx(context, 13), 0);
        btn_ll3.setVisibility(View.GONE);


        TextView gudie1 = new TextView(context);
        gudie1.setTextColor(Color.parseColor("#ffffff"));
        gudie1.setTextSize(12);
        gudie1.setText(LocalizedStrings.localize(context,"1,点击新建文件夹"));


        TextView nxtbtn = new TextView(context);
        nxtbtn.setTextColor(Color.parseColor("#FFDC5342"));
        nxtbtn.setTextSize(12);
        nxtbtn.setText(LocalizedStrings.localize(context,"下一步"));
        nxtbtn.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams nxtbtnparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nxtbtn.setLayoutParams(nxtbtnparams);

        nxtbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showOnly(btn_ll2, btn_ll, btn_ll3);
            }
        });


        ImageView closebtns = new ImageView(context);
        closebtns.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        closebtns.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView closebtn = closebtns;

        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
                ;
            }
        });
        btn_ll.addView(gudie1);
        btn_ll.addView(nxtbtn);
        btn_ll.addView(closebtn);

        TextView bstbtn = new TextView(context);
        bstbtn.setTextColor(Color.parseColor("#FFDC5342"));
        bstbtn.setTextSize(12);
        bstbtn.setText(LocalizedStrings.localize(context,"上一步"));
        bstbtn.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams bstbtnparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bstbtn.setLayoutParams(bstbtnparams);

        bstbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(btn_ll,btn_ll2,btn_ll3);
            }
        });


        TextView gudie2 = new TextView(context);
        gudie2.setTextColor(Color.parseColor("#ffffff"));
        gudie2.setTextSize(12);
        gudie2.setText(LocalizedStrings.localize(context,"2,把包名粘贴到【文件夹名称】"));


        TextView nxtbtn2 = new TextView(context);
        nxtbtn2.setTextColor(Color.parseColor("#FFDC5342"));
        nxtbtn2.setTextSize(12);
        nxtbtn2.setText(LocalizedStrings.localize(context,"下一步"));
        nxtbtn2.setPadding(DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams nxtbtnparams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nxtbtnparams2.leftMargin = DensityUtil.dpToPx(context, 13);
        nxtbtn2.setLayoutParams(nxtbtnparams2);

        nxtbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showOnly(btn_ll3, btn_ll2, btn_ll);
            }
        });


        ImageView closebtns2 = new ImageView(context);
        closebtns2.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        closebtns2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView closebtn2 = closebtns2;

        closebtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
            }
        });
        btn_ll2.addView(bstbtn);
        btn_ll2.addView(gudie2);
        btn_ll2.addView(nxtbtn2);
        btn_ll2.addView(closebtn2);


        TextView bstbtn2 = new TextView(context);
        bstbtn2.setTextColor(Color.parseColor("#FFDC5342"));
        bstbtn2.setTextSize(12);
        bstbtn2.setText(LocalizedStrings.localize(context,"上一步"));
        bstbtn2.setPadding(0, DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 13));
        LinearLayout.LayoutParams bstbtnparams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bstbtn2.setLayoutParams(bstbtnparams2);

        bstbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(btn_ll,btn_ll2,btn_ll3);
            }
        });

        bstbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnly(btn_ll2,btn_ll3,btn_ll);

            }
        });




        TextView gudie3 = new TextView(context);
        gudie3.setTextColor(Color.parseColor("#ffffff"));
        gudie3.setTextSize(12);
        gudie3.setText(LocalizedStrings.localize(context,"3,点击底部【使用此文件夹】完成授权"));


        ImageView closebtns3 = new ImageView(context);
        closebtns3.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        LinearLayout.LayoutParams closebtnsparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closebtnsparams.leftMargin = DensityUtil.dpToPx(context, 13);
        closebtns3.setLayoutParams(closebtnsparams);

        ImageView closebtn3 = closebtns3;

        closebtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detach();
                ;
            }
        });
        btn_ll3.addView(bstbtn2);
        btn_ll3.addView(gudie3);
        btn_ll3.addView(closebtn3);



        rootview.addView(btn_ll);
        rootview.addView(btn_ll2);
        rootview.addView(btn_ll3);


        return rootview;
    }

    private void showOnly(View bl1, View... hide) {
        bl1.setVisibility(View.VISIBLE);
        if(hide != null) {
            for (View h : hide) {
                h.setVisibility(View.GONE);
            }
        }
    }
}

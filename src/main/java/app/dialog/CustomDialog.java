/*
 * Builds a two-button confirmation dialog entirely in code, with a title, a message and a row of
 * left and right buttons. Callers fill a Builder through chained setters, and create() hands the
 * Builder to the constructor, which copies every value into the dialog. The views are built later,
 * in onCreate, which the platform calls when the dialog is first shown, so the copied fields
 * decide what appears. Either button first dismisses the dialog and then runs the listener
 * supplied for it, if any.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DensityUtil;

public class CustomDialog extends AlertDialog {
    private String title;
    private String rightText;
    private String leftText;
    private String message;
    private TextView titleView;
    private TextView messageView;
    private RoundButton rightButton;
    private RoundButton leftButton;
    int leftTextColor;
    int rightTextColor;
    private View.OnClickListener rightClickListener;
    private View.OnClickListener leftClickListener;
    private GradientDrawable background;

    // 构造方法
    public CustomDialog(Builder builder) {
        // Values are copied once, so later changes to the same Builder do not reach a dialog
        // already created from it. Unset colors stay 0, which is a fully transparent color int.
        super(builder.context);
        this.title = builder.title;
        this.message = builder.message;
        this.leftText = builder.leftText;
        this.rightText = builder.rightText;
        this.leftTextColor = builder.leftTextColor;
        this.rightTextColor = builder.rightTextColor;
        this.rightClickListener = builder.rightClickListener;
        this.leftClickListener = builder.leftClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the setContentView inside initView replaces the
        // content the parent installed.
        initView(getContext());
    }

    private void initView(Context context) {

        // 设置对话框背景
        background=new GradientDrawable();
        background.setColor(Color.parseColor("#FFFFFF"));
        background.setCornerRadius(DensityUtil.dpToPx(context,13));

        // 主容器
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // setBackground exists only from API 16, so older devices take the setBackgroundDrawable
        // branch.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            mainLayout.setBackground(background);
        }else {
            mainLayout.setBackgroundDrawable(background);
        }
        // The root's width comes from dpToPx for 300, and its height wraps the title, message and
        // button row stacked below it.
        setContentView(mainLayout, new FrameLayout.LayoutParams(
                DensityUtil.dpToPx(context,300),
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 标题
        titleView=new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The title wraps its own width and is centered. The message below spans the full width
        // minus its side margins, so long text wraps inside the dialog.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity = Gravity.CENTER;
        titleParams.topMargin = DensityUtil.dpToPx(context,20);
        mainLayout.addView(titleView,titleParams);
        // A null title or message leaves the TextView empty.
        titleView.setText(title);

        // 内容区域
        messageView=new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.gravity = Gravity.CENTER;
        contentParams.topMargin=DensityUtil.dpToPx(context,20);
        contentParams.leftMargin=DensityUtil.dpToPx(context,18);
        contentParams.rightMargin=DensityUtil.dpToPx(context,18);

        mainLayout.addView(messageView,contentParams);
        messageView.setText(message);

        // 按钮容器
        LinearLayout btnContainer = new LinearLayout(context);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The row sits below the message. Each button gets width 0 with weight 1, so the two split
        // the row into equal halves.
        LinearLayout.LayoutParams btnContainerParams=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnContainerParams.topMargin = DensityUtil.dpToPx(context,20);
        mainLayout.addView(btnContainer,btnContainerParams);

        // 左侧按钮
        leftButton = new RoundButton(context);
        leftButton.setTextSize(15);
        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        // 设置文字颜色
        leftButton.setTextColor(leftTextColor);
        leftButton.setGravity(Gravity.CENTER);

        // 应用配置
        leftButton.setTextColori(leftTextColor);
        leftButton.setFillet(true);
        // 设置圆角（左下角）
        leftButton.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                0, 0,
                DensityUtil.dpToPx(context,11), DensityUtil.dpToPx(context,11)
        });
        // The normal background is fully transparent and the selected one is a faint translucent
        // black. Both buttons use the same pair.
        leftButton.setBackColor(Color.parseColor("#00000000"));
        leftButton.setBackColorSelected(Color.parseColor("#0F000000"));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, DensityUtil.dpToPx(context,48),1
        );
        leftParams.gravity = Gravity.CENTER;
        btnContainer.addView(leftButton,leftParams);
        leftButton.setText(leftText);
        // 添加点击事件
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the listener, so the listener sees an already dismissed
                // dialog; the clicked button is passed on as the view.
                dismiss();
                if (leftClickListener != null){
                    leftClickListener.onClick(v);
                }
            }
        });
        // 右侧按钮
        rightButton=new RoundButton(context);

        rightButton.setTextSize(15);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        // 设置文字颜色
        rightButton.setTextColor(rightTextColor);
        rightButton.setGravity(Gravity.CENTER);

        // 应用配置
        rightButton.setTextColori(rightTextColor);
        rightButton.setFillet(true);
        float roundRadius=DensityUtil.dpToPx(context,11);
        // 设置圆角（右下角）
        rightButton.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                roundRadius, roundRadius,
                0, 0
        });
        rightButton.setBackColor(Color.parseColor("#00000000"));
        rightButton.setBackColorSelected(Color.parseColor("#0F000000"));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                0, DensityUtil.dpToPx(context,48),1
        );
        rightParams.gravity = Gravity.CENTER;
        btnContainer.addView(rightButton,rightParams);
        rightButton.setText(rightText);
        // 添加点击事件
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The right listener is optional as well; with none set, a click only dismisses.
                if (rightClickListener != null){
                    rightClickListener.onClick(v);
                }
            }
        });
    }



    //建造者模式构建Builder，初始化相关数据

    public static class Builder{
        public Context context;
        public String title;
        public String leftText;
        public String rightText;
        public String message;
        /**
         * The colors and listeners have no public access, so outside this package they can only be
         * set through the setters. The context, title and texts are also public fields.
         */
        int leftTextColor;
        int rightTextColor;
        private View.OnClickListener rightClickListener;
        private View.OnClickListener leftClickListener;
        /**
         * Only the context is required; every other value may stay unset, which leaves the texts
         * null, the colors 0 and the listeners null.
         */
        public Builder(Context context){
            this.context=context;
        }
        public Builder setLeftTextColor(int color){
            this.leftTextColor=color;
            return this;
        }
        public Builder setLeftClickListener(View.OnClickListener onClickListener){
            this.leftClickListener=onClickListener;
            return this;
        }
        public Builder setLeftText(String leftText){
            this.leftText=leftText;
            return this;
        }

        public CustomDialog create(){
            // create only reads the fields, so setters called on this Builder afterwards do not
            // affect a dialog already created.
            return new CustomDialog(this);
        }
        public Builder setRightTextColor(int color){
            this.rightTextColor=color;
            return this;
        }

        public Builder setRightClickListener(View.OnClickListener onClickListener){
            this.rightClickListener=onClickListener;
            return this;
        }

        public Builder setMessage(String message){
            this.message=message;
            return this;
        }

        public Builder setRightText(String text){
            this.rightText=text;
            return this;
        }
        public Builder setTitle(String title){
            this.title=title;
            return this;
        }

    }
}

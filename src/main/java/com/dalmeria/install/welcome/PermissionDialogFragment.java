/*
 * Shows a modal prompt asking for the draw-over-other-apps permission, builds it entirely in code
 * when the fragment is created, and reports the user's choice through PermissionListener. onCreate
 * builds an AlertDialog with a title, a formatted message, a row holding the permission label and
 * openButton, and a cancel/confirm row, then shows it at once. Both request paths use request code
 * 3001. onActivityResult matches that code, calls refreshStatus to relabel openButton, and
 * dismisses the dialog once the permission is granted. The fragment's own view stays blank, and
 * onDestroy closes the dialog.
 */
package com.dalmeria.install.welcome;

import app.util.DensityUtil;
import app.install.util.LocalizedStrings;
import app.install.util.OverlayPermission;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionDialogFragment extends Fragment {
    /**
     * Created and shown in onCreate. It is dismissed by the buttons, by onActivityResult once the
     * permission is granted, and by onDestroy.
     */
    private AlertDialog dialog;
    /**
     * May stay null, so every call site checks it before calling. It is read at click time, so a
     * listener set after onCreate still takes effect.
     */
    private PermissionListener listener;
    /**
     * Kept in a field so refreshStatus can relabel it after the permission screen returns. It is
     * null until onCreate builds it.
     */
    private TextView openButton;

    /**
     * onConfirm fires when either request control is tapped. onCancel fires from the cancel button
     * or when the dialog is cancelled, for example with the back key.
     */
    public interface PermissionListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Reads the live permission state on each call instead of caching it. When the permission is
     * granted, the button gets the granted label and is disabled, with its listener removed so it
     * cannot start another request. Before onCreate runs, the null checks make this a no-op for
     * the button.
     */
    public void refreshStatus() {
        if (OverlayPermission.canDrawOverlay(getActivity())) {
            if (openButton != null) {
                openButton.setText(LocalizedStrings.localize(getActivity(), "已开启"));
                openButton.setEnabled(false);
                openButton.setOnClickListener(null);
            }
        } else {
            if (openButton != null) {
                openButton.setText(LocalizedStrings.localize(getActivity(), "前往开启"));
            }
        }
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3001 is the request code that both click handlers pass to requestOverlayPermission.
        // Results with any other code are ignored.
        if (requestCode == 3001) {
            if (dialog != null) {
                refreshStatus();
                // The dialog is dismissed only when the permission is now granted; otherwise it
                // stays as it is with the request label.
                if (OverlayPermission.canDrawOverlay(getActivity())) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank placeholder, because the visible UI lives in the dialog's own window rather than
        // in the fragment's layout.
        return new View(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the dialog is created and shown from onCreate, it appears as soon as the
        // fragment is added, whether or not onCreateView is used.
        dialog = new AlertDialog.Builder(getActivity()).create();
        // Handles cancellation that bypasses the buttons, such as the back key. The buttons call
        // dismiss(), which does not fire this listener, so the cancel button does not report
        // onCancel twice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        LinearLayout content = new LinearLayout(getActivity());
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DensityUtil.dpToPx(getActivity(), 13), 0,
                DensityUtil.dpToPx(getActivity(), 13), 0);

        GradientDrawable bg = new GradientDrawable();
        // Corner radius is given in raw pixels (36px), unlike the padding, which is converted from
        // dp.
        bg.setCornerRadius(36);
        bg.setColor(Color.parseColor("#ffffff"));
        content.setBackgroundDrawable(bg);

        TextView title = new TextView(getActivity());
        title.setText(LocalizedStrings.localize(getActivity(), "温馨提示"));
        title.setTextSize(16);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setTextColor(Color.parseColor("#333333"));
        title.setPadding(0, DensityUtil.dpToPx(getActivity(), 20), 0,
                DensityUtil.dpToPx(getActivity(), 10));
        title.setGravity(Gravity.CENTER);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        // The button row is 48dp tall with a 13dp gap above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getActivity(), 48));
        params.topMargin = DensityUtil.dpToPx(getActivity(), 13);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        final TextView cancelBtn = new TextView(getActivity());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getActivity(), 48));
        // Both buttons have weight 1 in the horizontal row, so they split its width equally.
        cancelParams.weight = 1;
        cancelBtn.setLayoutParams(cancelParams);
        cancelBtn.setText(LocalizedStrings.localize(getActivity(), "取消"));
        cancelBtn.setTextSize(15);
        cancelBtn.setTextColor(Color.parseColor("#999999"));
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        final TextView yes = new TextView(getActivity());
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getActivity(), 48));
        yesParams.weight = 1;
        yes.setLayoutParams(yesParams);
        yes.setText(LocalizedStrings.localize(getActivity(), "确定"));
        yes.setTextSize(15);
        yes.setTextColor(Color.parseColor("#FFDC5342"));
        yes.setGravity(Gravity.CENTER);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog first, then requests the permission and reports onConfirm
                // at once, without waiting for the outcome. The result arrives later through
                // onActivityResult.
                dialog.dismiss();
                OverlayPermission.requestOverlayPermission(PermissionDialogFragment.this, 3001);
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        linearLayout.addView(cancelBtn);
        linearLayout.addView(yes);

        TextView msgTv = new TextView(getActivity());
        // The localized template holds one %s inside a coloured font tag. String.format inserts
        // the app name from WelcomeActivity, and Html.fromHtml renders the tag as coloured text.
        String tips = LocalizedStrings.localize(getActivity(), "由于您系统的特殊性，检测到您<font color=\"#DC5342\">【%s】</font>以下权限未开启，强烈建议您开启，这样我们能更好的引导您完成整个游戏安装～");
        msgTv.setText(Html.fromHtml(String.format(tips, WelcomeActivity.getAppName(getActivity()))));
        msgTv.setLineSpacing(0, 1.2f);

        FrameLayout linearLayout_permission = new FrameLayout(getActivity());
        GradientDrawable bg_permission = new GradientDrawable();
        // A 100px radius with a 1px light stroke and a transparent fill draws a pill-shaped
        // outline around the permission row.
        bg_permission.setCornerRadius(100);
        bg_permission.setStroke(1, Color.parseColor("#EEEEEE"));
        bg_permission.setColor(Color.parseColor("#00000000"));
        linearLayout_permission.setBackgroundDrawable(bg_permission);
        LinearLayout.LayoutParams params_permission = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_permission.topMargin = DensityUtil.dpToPx(getActivity(), 13);
        linearLayout_permission.setLayoutParams(params_permission);
        linearLayout_permission.setPadding(DensityUtil.dpToPx(getActivity(), 13), DensityUtil.dpToPx(getActivity(), 13), DensityUtil.dpToPx(getActivity(), 13), DensityUtil.dpToPx(getActivity(), 13));
        TextView text_permission = new TextView(getActivity());
        text_permission.setText(LocalizedStrings.localize(getActivity(), "悬浮窗权限"));
        text_permission.setTextColor(Color.parseColor("#333333"));
        text_permission.setTextSize(14);
        FrameLayout.LayoutParams params_permission_text = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The label sits at the left and openButton at the end of the same FrameLayout, both
        // vertically centred, so they share one row.
        params_permission_text.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        text_permission.setLayoutParams(params_permission_text);
        linearLayout_permission.addView(text_permission);

        openButton = new TextView(getActivity());
        openButton.setText(LocalizedStrings.localize(getActivity(), "前往开启"));
        openButton.setTextColor(Color.parseColor("#ffffff"));
        openButton.setTextSize(12);
        GradientDrawable bg_button = new GradientDrawable();
        bg_button.setCornerRadius(100);
        bg_button.setColor(Color.parseColor("#bd3738"));
        openButton.setBackgroundDrawable(bg_button);
        FrameLayout.LayoutParams params_button = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_button.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        openButton.setLayoutParams(params_button);
        openButton.setPadding(DensityUtil.dpToPx(getActivity(), 13), DensityUtil.dpToPx(getActivity(), 6), DensityUtil.dpToPx(getActivity(), 13), DensityUtil.dpToPx(getActivity(), 6));
        // Unlike the confirm button, this handler leaves the dialog open, so onActivityResult can
        // relabel the button and then dismiss the dialog once access is granted.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayPermission.requestOverlayPermission(PermissionDialogFragment.this, 3001);
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        linearLayout_permission.addView(openButton);

        content.addView(title);
        content.addView(msgTv);
        content.addView(linearLayout_permission);
        content.addView(linearLayout);
        // show() must come first. AlertDialog installs its own layout while it is being shown, so
        // replacing the window content afterwards is what keeps the custom layout visible.
        dialog.show();
        dialog.getWindow().setContentView(content);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog together with the fragment so the dialog window does not outlive it.
        // No null check is needed because onCreate, which sets the dialog, always runs before
        // onDestroy.
        dialog.dismiss();
    }
}

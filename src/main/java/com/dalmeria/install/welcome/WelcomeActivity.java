/*
 * Installer start screen, built in code. It shows the game logo and name, lines for storage
 * permission, OBB folder access and free space, a status line, and one action button whose label
 * and action change with each step. onResume either offers to open an already installed game or
 * runs the environment check. When permission, space and OBB access all pass, it unpacks once
 * through ObbCopier and hands the resulting file to the installer. Grant flows re-enter the check
 * through permission callbacks and onActivityResult, and unpackStarted and dataPickerPending carry
 * state between those callbacks.
 */
package com.dalmeria.install.welcome;

import app.dialog.CustomDialog;
import app.floatwindow.FloatGuide;
import app.install.util.ApkInstaller;
import app.install.util.AssetLoader;
import app.install.util.LocalizedStrings;
import app.install.util.OverlayPermission;
import app.install.util.PackageInspector;
import app.util.ClipboardHelper;
import app.util.DensityUtil;
import app.util.PermissionChecker;
import app.util.ToastHelper;

import com.dalmeria.storage.FileAccessUtil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 安装器启动页：检测安装环境，解压并安装游戏
 */
public class WelcomeActivity extends Activity {
    /**
     * Used for both the all-files-access request and the runtime storage request. Runtime results
     * reach PermissionChecker through onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 1001;
    /**
     * onActivityResult forwards results under this code to FileAccessUtil.onPickerResult, but only
     * when data is present.
     */
    private static final int REQUEST_FOLDER = 3000;
    /**
     * Results under this code go to permissionFragment, and only while it has been created.
     */
    private static final int REQUEST_OVERLAY = 3001;

    private final PermissionChecker permissionChecker = new PermissionChecker();
    /**
     * Created only when overlay permission is missing in requestFolderAccess. It is kept so the
     * overlay settings result can be passed back to it.
     */
    private PermissionDialogFragment permissionFragment;
    private TextView permissionView;
    private TextView obbView;
    private TextView spaceView;
    private TextView statusView;
    private TextView actionButton;
    /**
     * Set true only in startUnpack in this class. It stops onAllResult from starting a second
     * unpack when onResume runs the check again.
     */
    private boolean unpackStarted;
    /**
     * Set when both picker flags are true. After the first grant succeeds, it triggers one more
     * picker for Android/data instead of a recheck.
     */
    private boolean dataPickerPending;

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** 游戏包名就是安装器自己的包名时，安装器本身不算已安装的游戏 */
    private boolean isGameInstalled() {
        // The package check short-circuits first, so isPackageInstalled is not consulted when the
        // two package names coincide.
        return !StorageHelper.isSamePackage(this) && PackageInspector.isPackageInstalled(this, GameInfo.APK_PACKAGE_NAME);
    }

    /**
     * The Chinese text serves as the lookup key, and every visible string on this screen goes
     * through here.
     */
    private String text(String chineseText) {
        return LocalizedStrings.localize(this, chineseText);
    }

    private TextView addText(LinearLayout parent, int size, int color) {
        TextView textView = new TextView(this);
        textView.setTextSize(size);
        textView.setTextColor(color);
        // Each view is appended to the parent's end, so call order fixes on-screen order. The 10
        // dp top padding spaces the rows apart.
        textView.setPadding(0, DensityUtil.dpToPx(this, 10), 0, 0);
        parent.addView(textView);
        return textView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(DensityUtil.dpToPx(this, 20), DensityUtil.dpToPx(this, 20),
                DensityUtil.dpToPx(this, 20), DensityUtil.dpToPx(this, 20));
        content.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        logo.setImageBitmap(AssetLoader.loadGameLogo(this));
        content.addView(logo);
        addText(content, 18, Color.parseColor("#333333")).setText(getAppName(this));

        permissionView = addText(content, 14, Color.parseColor("#333333"));
        permissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });
        // A LinearLayout defaults to horizontal, which places the OBB status and the "how to" link
        // side by side.
        LinearLayout obbRow = new LinearLayout(this);
        content.addView(obbRow);
        obbView = addText(obbRow, 14, Color.parseColor("#333333"));
        obbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFolderAccess();
            }
        });
        TextView howTo = addText(obbRow, 14, Color.parseColor("#FFDC5342"));
        howTo.setText(text("如何创建？"));
        howTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CCWebViewActivity.start(WelcomeActivity.this, LocalizedStrings.getHelpUrl(WelcomeActivity.this));
            }
        });
        spaceView = addText(content, 14, Color.parseColor("#333333"));
        statusView = addText(content, 14, Color.parseColor("#999999"));
        // The padding set by addText is replaced just below. The button stays hidden until
        // showButton.
        actionButton = addText(content, 16, Color.WHITE);
        actionButton.setBackgroundColor(Color.parseColor("#FFDC5342"));
        actionButton.setPadding(DensityUtil.dpToPx(this, 30), DensityUtil.dpToPx(this, 10),
                DensityUtil.dpToPx(this, 30), DensityUtil.dpToPx(this, 10));
        actionButton.setVisibility(View.GONE);
        setContentView(content);

        // onResume runs right after onCreate, so an installed game gets both this dialog and the
        // "open game" button.
        if (isGameInstalled()) {
            showDialog(text("您已安装该游戏，点击“打开”即可进入游戏，若想重置游戏进度，可选择卸载旧版本再安装新版～"),
                    text("卸载旧版本"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ApkInstaller.uninstallApp(WelcomeActivity.this, GameInfo.APK_PACKAGE_NAME);
                        }
                    }, text("打开"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ApkInstaller.launchApp(WelcomeActivity.this, GameInfo.APK_PACKAGE_NAME);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every return to the front, for example back from settings or the
        // picker, so the lines refresh after each grant attempt.
        if (isGameInstalled()) {
            statusView.setText(text("您已成功安装游戏，祝您游戏愉快~"));
            showButton(text("打开游戏"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApkInstaller.launchApp(WelcomeActivity.this, GameInfo.APK_PACKAGE_NAME);
                }
            });
        } else {
            checkEnvironment();
        }
    }

    /**
     * There is a single shared button, so each call replaces the previous label and listener.
     */
    private void showButton(String label, View.OnClickListener listener) {
        actionButton.setText(label);
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void showDialog(String message, String leftText, View.OnClickListener leftListener,
                            String rightText, View.OnClickListener rightListener) {
        new CustomDialog.Builder(this)
                .setTitle(text("提示"))
                .setMessage(message)
                .setLeftText(leftText)
                .setLeftTextColor(Color.parseColor("#999999"))
                .setLeftClickListener(leftListener)
                .setRightText(rightText)
                .setRightTextColor(Color.parseColor("#FFDC5342"))
                .setRightClickListener(rightListener)
                .create()
                .show();
    }

    private void checkEnvironment() {
        statusView.setText(text("正在检测安装环境，请稍后..."));
        // Each partial result updates its own line, and onAllResult alone decides whether to
        // unpack or offer a retry.
        StorageHelper.checkStorage(this, new StorageHelper.StorageCheckCallback() {
            @Override
            public void onPermissionResult(boolean hasPermission) {
                permissionView.setText(text("SD卡读写权限") + ": " + text(hasPermission ? "已开启" : "未开启，点击开启权限"));
            }

            @Override
            public void onSpaceResult(boolean hasSpace, long totalSize, long availableSize) {
                spaceView.setText(text("存储空间") + ": " + (hasSpace
                        ? text("当前剩余") + " " + StorageHelper.formatSize(availableSize)
                        : text("当前存储空间不足，请先清理手机空间~")));
            }

            @Override
            public void onObbResult(boolean hasObb) {
                obbView.setText(text("OBB目录访问权限") + ": " + text(hasObb ? "已授权" : "未授权，点击授权"));
            }

            @Override
            public void onAllResult(boolean hasPermission, boolean hasSpace, boolean hasObb) {
                if (hasPermission && hasSpace && hasObb) {
                    // The guard matters because checkEnvironment can run many times, from
                    // onResume, retries and grant callbacks, while one unpack is in progress.
                    if (!unpackStarted) {
                        startUnpack();
                    }
                } else {
                    // Clearing the status removes the "checking" text. The retry button reruns the
                    // whole check.
                    statusView.setText("");
                    showButton(text("重新检测"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkEnvironment();
                        }
                    });
                }
            }
        });
    }

    private void requestStoragePermission() {
        // The runtime READ and WRITE external storage request is wrapped in a Runnable handed to
        // requestAllFilesAccess, under the same request code.
        PermissionChecker.requestAllFilesAccess(this, this, REQUEST_STORAGE, new Runnable() {
            @Override
            public void run() {
                permissionChecker.requestPermissions(WelcomeActivity.this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE, new PermissionChecker.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        // A grant reruns the check so the permission line and the unpack decision
                        // update at once.
                        checkEnvironment();
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        // The left button gets a null listener, so "cancel" carries no action of
                        // its own here.
                        showDialog(text("授权失败，游戏将无法正常运行，请点击“确定”前往权限管理授予该游戏“读写存储”权限。"),
                                text("取消"), null, text("确定"), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PermissionChecker.openAppSettings(WelcomeActivity.this);
                                    }
                                });
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets PermissionChecker dispatch to the callback registered in
        // requestStoragePermission. Without it, neither onGranted nor onDenied would run.
        permissionChecker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void requestFolderAccess() {
        // The package name is copied first so the user can paste it as the new folder's name in
        // the picker.
        ClipboardHelper.copyToClipboard(this, GameInfo.APK_PACKAGE_NAME);
        ToastHelper.showToast(this, text("已为您复制好包名，请直接黏贴新建文件夹"), 3000);
        // With overlay permission, the floating guide is shown over the picker. Without it, a
        // dialog fragment is added instead: its confirm does nothing here, and its cancel opens
        // the picker with no guide.
        if (OverlayPermission.canDrawOverlay(this)) {
            FloatGuide.getInstance(this).show();
            openFolderPicker();
        } else {
            permissionFragment = new PermissionDialogFragment();
            permissionFragment.setListener(new PermissionDialogFragment.PermissionListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                    openFolderPicker();
                }
            });
            // The fragment is added without a container view, under the tag "overlay".
            getFragmentManager().beginTransaction().add(permissionFragment, "overlay").commit();
        }
    }

    private void openFolderPicker() {
        // Traced cases: [true, true] opens the OBB picker now and leaves Android/data pending.
        // [false, true] opens Android/data only. Any state with [1] false opens OBB only.
        boolean[] obbState = ObbCopier.getObbState(this);
        dataPickerPending = obbState[0] && obbState[1];
        if (obbState[1] && !obbState[0]) {
            FileAccessUtil.requestAndroidDataAccess(this);
        } else {
            FileAccessUtil.requestObbAccess(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A folder result with null data, such as a cancelled picker, is ignored here. The guide
        // stays shown and onResume still rechecks.
        if (requestCode == REQUEST_OVERLAY && permissionFragment != null) {
            permissionFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_FOLDER && data != null) {
            FileAccessUtil.onPickerResult(this, requestCode, data, new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the second picker opens, so Android/data is asked
                    // for once. Afterwards the next success falls through to a recheck.
                    FloatGuide.getInstance(WelcomeActivity.this).dismiss();
                    ToastHelper.showToast(WelcomeActivity.this, text("授权成功"), 2000);
                    if (dataPickerPending) {
                        dataPickerPending = false;
                        FileAccessUtil.requestAndroidDataAccess(WelcomeActivity.this);
                    } else {
                        checkEnvironment();
                    }
                }
            });
        }
    }

    private void startUnpack() {
        // Set before copying so a check arriving mid-copy cannot start another. The button hides
        // during the unpack.
        unpackStarted = true;
        actionButton.setVisibility(View.GONE);
        ObbCopier.getInstance().setListener(new ObbCopier.Listener() {
            @Override
            public void onTotalSize(long totalSize) {
            }

            @Override
            public void onProgress(long copySize, long totalSize) {
                // The percentage is guarded against a zero total and capped at 100: 50 of 200
                // gives 25, and 250 of 200 gives 125, shown as 100.
                long percent = totalSize > 0 ? Math.min(100, copySize * 100 / totalSize) : 0;
                statusView.setText(text("正在解压安装包，进度") + " " + percent + "%");
            }

            @Override
            public void onComplete(String filePath) {
                // A null or empty path goes down the same error path as a copy failure.
                if (TextUtils.isEmpty(filePath)) {
                    onError();
                } else {
                    statusView.setText(text("正在安装游戏中，请稍后..."));
                    install(filePath);
                }
            }

            @Override
            public void onError() {
                statusView.setText(text("解压失败，请重试"));
                showButton(text("重新解压"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry calls startUnpack directly, bypassing the unpackStarted guard.
                        startUnpack();
                    }
                });
            }
        }).startCopy(this, !StorageHelper.isSamePackage(this));
    }

    private void install(final String apkPath) {
        // Without install permission only a toast appears. Either way the manual button is shown,
        // and it reruns install with the same path after the user grants access.
        if (PermissionChecker.canRequestInstall(this)) {
            ApkInstaller.installApk(this, apkPath);
        } else {
            ToastHelper.showToast(this, text("请开启安装未知应用权限，否则无法解压安装游戏~"), 3000);
        }
        statusView.setText(text("游戏安装中...您也可以手动安装~"));
        showButton(text("手动安装"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install(apkPath);
            }
        });
    }
}

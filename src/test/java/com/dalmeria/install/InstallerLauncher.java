package com.dalmeria.install;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalmeria.install.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.install.util.LocalizedStrings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The installer's start under Robolectric, not a test: plays the device's part (storage mounted
 * with its real free space, the documents provider), starts WelcomeActivity as the launcher
 * would, lets the main looper run and prints what is on the screen.
 * Run: mvn -q test -Dtest=InstallerLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerLauncher {

    @Test
    public void start() throws Exception {
        Device.setUp(Environment.getExternalStorageDirectory().getUsableSpace());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Device.waitFor(() -> {
            for (String button : new String[]{"重新检测", "重新解压", "手动安装", "打开游戏"}) {
                if (Device.texts(screen).contains(LocalizedStrings.localize(activity, button))) {
                    return true;
                }
            }
            return false;
        });
        System.out.println("== Screen");
        Device.texts(screen).forEach(System.out::println);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            Device.texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Toast\n" + ShadowToast.getTextOfLatestToast());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== Started " + started);
        }
    }
}

/*
 * Checks that a permission request below platform level 23 reports granted at once through the
 * callback, without asking the user.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void requestBelowApi23ReportsGrantedAtOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> results = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection to 22 and put back in finally, so later tests in
        // the same sandbox see the real level even if the request throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            new PermissionChecker().requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7,
                    new PermissionChecker.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            results.add("granted " + requestCode);
                        }

                        @Override
                        public void onDenied(int requestCode) {
                            results.add("denied " + requestCode);
                        }
                    });
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one callback, onGranted with code 7, must have run before this assert, so the
        // answer comes synchronously inside requestPermissions.
        assertEquals(List.of("granted 7"), results);
    }
}

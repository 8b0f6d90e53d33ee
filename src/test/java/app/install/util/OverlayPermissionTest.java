/*
 * Checks the overlay-permission helpers under Robolectric. The plain check reads the system's
 * can-draw-overlays flag. The vendor request starts either a registered vendor settings activity
 * or the standard overlay page through a fragment. The vendor checks read the system-alert-window
 * app op. Each test starts from Device.setUp and a fresh activity with one headless fragment
 * attached.
 */
package app.install.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;

import com.dalmeria.install.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionTest {
    private Activity activity;
    private Fragment fragment;

    @Before
    public void setUp() {
        // Zero free bytes is enough here; the call is needed for the shared state it resets, such
        // as grants and the guide instance.
        Device.setUp(0);
        activity = Robolectric.setupActivity(Activity.class);
        fragment = new Fragment();
        // commitNow attaches the fragment before any test runs, because a detached fragment cannot
        // start an activity for result. The shadow activity then records what the fragment starts.
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
    }

    private void installActivity(String pkg, String cls) {
        // Registers the component with the shadow package manager so that intent resolution finds
        // it, which is what selects the vendor page in the test below.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
    }

    @Test
    public void canDrawOverlayAnswersFromTheSystemSetting() {
        // The shadow setting starts as false, so the first check must fail.
        assertFalse(OverlayPermission.canDrawOverlay(activity));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermission.canDrawOverlay(activity));
    }

    @Test
    public void vivoOpensTheStandardPageWhereNoVendorPageResolves() {
        // With nothing registered, the request falls back to the standard overlay settings action,
        // aimed at this package and carrying request code 3001 unchanged.
        VivoOverlayPermission.requestPermission(fragment, 3001);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(3001, started.requestCode);
    }

    @Test
    public void vivoPrefersItsOwnPermissionPage() {
        installActivity("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager");
        VivoOverlayPermission.requestPermission(fragment, 3001);
        assertEquals("com.iqoo.secure.ui.phoneoptimize.FloatWindowManager",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void overlayAppOpDecidesOnVendorSystems() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Both vendor checks follow the app op, not the settings flag: errored reads as denied and
        // allowed as granted.
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(VivoOverlayPermission.hasPermission(activity));
        assertFalse(VendorPermissionIntents.hasVendorOverlayPermission(activity));
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(VivoOverlayPermission.hasPermission(activity));
    }
}

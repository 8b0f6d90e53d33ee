/*
 * Stand-in for the device's per-app obb folders, which Robolectric's Environment lacks
 * (Context.getObbDir() is null there): each app's obb folder is Android/obb/<package> under
 * external storage, made when it is asked for, as the system does. Registered through
 * robolectric.properties; the rest of Environment stays Robolectric's.
 */
package com.android.externalstorage;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowObbEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File[] buildExternalStorageAppObbDirs(String packageName) {
        File obbDir = new File(getExternalStorageDirectory(), "Android/obb/" + packageName);
        obbDir.mkdirs();
        return new File[]{obbDir};
    }
}

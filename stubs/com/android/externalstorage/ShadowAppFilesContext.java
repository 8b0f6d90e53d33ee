/*
 * Stand-in for the device's per-app files folders: Robolectric keeps Context.getExternalFilesDir()
 * outside external storage and without the "files" level, while the device gives
 * Android/data/<package>/files[/<type>] under external storage. Registered through
 * robolectric.properties; the rest of the context stays Robolectric's.
 */
package com.android.externalstorage;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAppFilesContext extends ShadowContextImpl {
    @RealObject
    private android.content.Context realContext;

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + realContext.getPackageName() + "/files");
        if (type != null) {
            dir = new File(dir, type);
        }
        dir.mkdirs();
        return dir;
    }
}

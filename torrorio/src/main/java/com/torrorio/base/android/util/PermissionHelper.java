/*
 * Starts the system prompt for both storage permissions. The answer comes back to the activity's
 * permission-result callback, tagged with REQUEST_STORAGE.
 */
package com.torrorio.base.android.util;

import android.Manifest;
import android.app.Activity;

public final class PermissionHelper {
    public static final int REQUEST_STORAGE = 1;

    private PermissionHelper() {
    }

    /** Asks the user for the storage permission. */
    public static void requestStoragePermission(Activity activity) {
        activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }
}

/*
 * Answers whether this process holds the storage write permission by asking the Context about its
 * own pid and uid. App keeps one shared instance.
 */
package com.torrorio.base.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {

    /** True when the app may write to external storage. */
    public boolean checkStoragePermission(Context context) {
        return context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

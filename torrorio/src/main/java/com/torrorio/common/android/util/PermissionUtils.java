/*
 * Checks any named permission against this process's own pid and uid, and returns true only when
 * the result is PERMISSION_GRANTED.
 */
package com.torrorio.common.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

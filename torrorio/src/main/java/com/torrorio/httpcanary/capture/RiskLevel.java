/*
 * Maps a package's targetSdkVersion to a level, using the N (24) and P (28) version codes as the
 * boundaries.
 */
package com.torrorio.httpcanary.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** How likely an app's HTTPS traffic can be read, from the Android version the app targets. */
public enum RiskLevel {
    /** Targets Android 6 or older: it trusts user-installed certificates. */
    GREEN,
    /** Targets Android 7 or 8: it trusts user-installed certificates only if it opts in. */
    YELLOW,
    /** Targets Android 9 or later: moreover, it sends no plain HTTP unless it opts in. */
    RED;

    /** The app's level, or null when no such package is installed. */
    public static RiskLevel getLevel(Context context, String packageName) {
        int targetSdk;
        try {
            targetSdk = context.getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that isn't installed gives null, so callers must check the result before
            // using it.
            return null;
        }
        // For example, targetSdk 23 gives GREEN, 26 gives YELLOW, and 28 or more gives RED.
        return targetSdk < Build.VERSION_CODES.N ? GREEN : targetSdk < Build.VERSION_CODES.P ? YELLOW : RED;
    }
}

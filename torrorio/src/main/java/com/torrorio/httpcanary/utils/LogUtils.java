/*
 * Writes warnings to the Android log under one fixed tag, either a throwable with its stack trace
 * or a plain message.
 */
package com.torrorio.httpcanary.utils;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void log(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}

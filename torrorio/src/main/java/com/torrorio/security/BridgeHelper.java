/*
 * Only logs a warning when called, and changes nothing else.
 */
package com.torrorio.security;

import com.torrorio.httpcanary.utils.LogUtils;

/** Reacts to a failed integrity check of the native bridge. */
public final class BridgeHelper {
    private BridgeHelper() {
    }

    public static void onTampered() {
        LogUtils.w("The native bridge failed its check");
    }
}

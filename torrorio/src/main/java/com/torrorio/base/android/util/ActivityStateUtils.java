/*
 * Reports whether an activity is absent or already on its way out, so callers can skip work that
 * would touch it.
 */
package com.torrorio.base.android.util;

import android.app.Activity;

public final class ActivityStateUtils {
    private ActivityStateUtils() {
    }

    /** True when the activity is gone, finishing or destroyed. */
    public static boolean isActivityDead(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}

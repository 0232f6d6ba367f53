/*
 * Each event name goes to Logcat at info level under the tag Analytics.
 */
package com.torrorio.httpcanary.analytics;

import android.util.Log;

/** Stand-in for an analytics service: each event is written to the log. */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String event) {
        Log.i("Analytics", event);
    }
}

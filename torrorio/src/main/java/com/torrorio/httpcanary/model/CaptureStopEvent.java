/*
 * Immutable event carrying one flag; the no-argument constructor creates it with clearCache false.
 */
package com.torrorio.httpcanary.model;

/** Posted on the EventBus to stop the capture. */
public class CaptureStopEvent {
    /** True when it is posted by clearing the cache. */
    public final boolean clearCache;

    public CaptureStopEvent() {
        this(false);
    }

    public CaptureStopEvent(boolean clearCache) {
        this.clearCache = clearCache;
    }
}

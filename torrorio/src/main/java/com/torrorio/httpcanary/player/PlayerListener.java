/*
 * Callbacks with empty bodies, so a subclass overrides only the events it needs; AudioPlayer calls
 * onDurationChanged just before onPlay.
 */
package com.torrorio.httpcanary.player;

/** Hears what an AudioPlayer does; times are in milliseconds. */
public abstract class PlayerListener {
    public void onPlay() {
    }

    public void onDurationChanged(long totalTime) {
    }

    public void onProgress(long currentTime) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }
}

/*
 * Owns at most one MediaPlayer at a time: play always releases the old one, builds a fresh player,
 * prepares it asynchronously and starts it once it is ready. State moves through STOPPED,
 * PREPARING, PLAYING and PAUSED and back to STOPPED by way of release, which every end path
 * (completion, error, failed setup) goes through. A self-reposting Runnable on a main-looper
 * Handler reports the position every 500 ms while playing.
 */
package com.torrorio.httpcanary.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torrorio.httpcanary.utils.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays one audio Uri with a MediaPlayer and tells its listeners, on the main thread, how it goes. */
public class AudioPlayer {
    private static final long PROGRESS_INTERVAL_MS = 500;

    public enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    private final Context context;
    private final int streamType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove listeners while it is being notified.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            for (PlayerListener listener : listeners) {
                listener.onProgress(mediaPlayer.getCurrentPosition());
            }
            // Reposts itself after each report, so it keeps running until pause or release removes
            // it.
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };
    private MediaPlayer mediaPlayer;
    private State state = State.STOPPED;

    public AudioPlayer(Context context, int streamType) {
        this.context = context;
        this.streamType = streamType;
    }

    public State getState() {
        return state;
    }

    public void addAudioPlayerListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeAudioPlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /** Plays the Uri from this position on. */
    public void play(String uri, long position) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(mp -> {
            if (position > 0) {
                // Seeks before start so that playback begins at the requested millisecond, not at
                // zero.
                mp.seekTo((int) position);
            }
            mp.start();
            state = State.PLAYING;
            for (PlayerListener listener : listeners) {
                listener.onDurationChanged(mp.getDuration());
                listener.onPlay();
            }
            progressTask.run();
        });
        mediaPlayer.setOnCompletionListener(mp -> release());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            release();
            // Returning true marks the error as handled, so MediaPlayer doesn't also call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(uri));
            mediaPlayer.prepareAsync();
            state = State.PREPARING;
        } catch (IOException e) {
            LogUtils.log(e);
            // release sees state STOPPED here, so a failed setup reaches no listener, only the
            // log.
            release();
        }
    }

    public void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
            state = State.PAUSED;
            for (PlayerListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    public void resume() {
        if (state == State.PAUSED) {
            mediaPlayer.start();
            state = State.PLAYING;
            for (PlayerListener listener : listeners) {
                listener.onResume();
            }
            // run reports the position at once, then schedules the next tick.
            progressTask.run();
        }
    }

    /** Stops the playing and frees the MediaPlayer. */
    public void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // This guard limits onStop to one call per session, even when release runs again, for
        // example from play.
        if (state != State.STOPPED) {
            state = State.STOPPED;
            for (PlayerListener listener : listeners) {
                listener.onStop();
            }
        }
    }
}

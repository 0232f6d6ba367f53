/*
 * Shows a captured audio stream in a small player and can save a copy of it to the app's data
 * folder. onCreate reads the media URI and MIME type from the intent, starts an AudioPlayer at
 * once and registers AudioProgressListener. That listener's callbacks drive the play button's
 * checked state, the time labels and the progress bar, while the button itself only sends commands
 * to the player by its current state. Saving copies the file on a worker thread and reports back
 * on the UI thread. onDestroy unregisters the listener and releases the player.
 */
package com.torrorio.httpcanary.ui.preview;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.player.AudioPlayer;
import com.torrorio.httpcanary.player.PlayerListener;
import com.torrorio.httpcanary.StringDecoder;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.CheckedImageView;
import com.torrorio.lib.core.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class PreviewAudioActivity extends BaseActivity {
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_MIME_TYPE = "mime-type";
    private Uri mediaUri;
    private MimeType mimeType;
    private CheckedImageView playButton;
    private TextView currentTimeView, durationView;
    private AudioPlayer player;
    private ProgressBar progressBar;
    private AudioProgressListener progressListener;

    // Formats milliseconds as [hh:]mm:ss.
    private String formatTime(long totalMilliSeconds) {
        if (totalMilliSeconds < 0) {
            return getString(R.string.text_unknown);
        }
        int hours = (int) (totalMilliSeconds / (3600 * 1000));
        int minutes = (int) (totalMilliSeconds % (3600 * 1000) / (60 * 1000));
        int seconds = (int) (totalMilliSeconds % (60 * 1000) / 1000);
        StringBuilder time = new StringBuilder(8);
        if (hours > 0) {
            if (hours <= 9) {
                time.append("0");
            }
            time.append(hours);
            time.append(":");
        }
        if (minutes <= 9)
            time.append("0");
        time.append(minutes);
        time.append(":");
        if (seconds <= 9)
            time.append("0");
        time.append(seconds);
        return time.toString();
    }

    /**
     * Acts on the player's current state: STOPPED restarts from position 0, PAUSED resumes and
     * PLAYING pauses. Any other state is ignored. The button's checked state is not set here but
     * by the listener callbacks that the player fires.
     */
    private void togglePlayback(Uri uri, View v) {
        if (player.getState() == AudioPlayer.State.STOPPED) {
            player.play(uri.toString(), 0L);
        } else if (player.getState() == AudioPlayer.State.PAUSED) {
            player.resume();
        } else if (player.getState() == AudioPlayer.State.PLAYING) {
            player.pause();
        }
    }

    /**
     * Runs on a worker thread, so both outcomes are posted back with runOnUiThread. The early
     * return keeps a failed copy from also reporting success.
     */
    private void copyAudioFile(File src, File dst) {
        try {
            FileUtils.copy(src, dst);
        } catch (IOException e) {
            runOnUiThread(this::showSaveFailed);
            return;
        }
        runOnUiThread(this::onAudioSaved);
    }

    private void onAudioSaved() {
        showSaveSuccess("HttpCanary/audio/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_audio);
        // Without a URI there is nothing to play. Finishing here leaves player null, which
        // onDestroy checks for.
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        mediaUri = uri;
        mimeType = MimeType.parse(getIntent().getStringExtra(EXTRA_MIME_TYPE));
        playButton = findViewById(R.id.audio_btn_play);
        playButton.setOnClickListener(v -> togglePlayback(uri, v));
        currentTimeView = findViewById(R.id.current_time);
        durationView = findViewById(R.id.duration);
        progressBar = findViewById(R.id.audio_progress_bar);
        progressListener = new AudioProgressListener();
        player = new AudioPlayer(this, AudioManager.STREAM_MUSIC);
        // The listener is attached before the first play call so that the first onPlay and
        // onDurationChanged callbacks already reach the views.
        player.addAudioPlayerListener(progressListener);
        player.play(uri.toString(), 0L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player stays null when onCreate finished early, hence the null check before
        // unregistering and releasing.
        AudioPlayer p = player;
        if (p != null) {
            p.removeAudioPlayerListener(progressListener);
            p.release();
        }
    }

    @Override
    protected final void saveToFile() {
        // Only local files can be copied, so content or network URIs and path-less URIs are
        // silently skipped.
        if (!"file".equals(mediaUri.getScheme()) || mediaUri.getPath() == null)
            return;
        // The file extension is chosen from the MIME type, with the WAV and AAC variants grouped
        // into shared cases and everything else falling to the default.
        String extension;
        switch (mimeType) {
            case OGA: {
                extension = StringDecoder.decode("");
                break;
            }
            case M3U8: {
                extension = StringDecoder.decode("");
                break;
            }
            case WAV:
            case X_WAV:
            case WAVE: {
                extension = StringDecoder.decode("");
                break;
            }
            case OPUS: {
                extension = StringDecoder.decode("");
                break;
            }
            case AAC:
            case X_AAC: {
                extension = StringDecoder.decode("");
                break;
            }
            case APE: {
                extension = StringDecoder.decode("");
                break;
            }
            case WEBM_AUDIO: {
                extension = StringDecoder.decode("");
                break;
            }
            case FLAC: {
                extension = StringDecoder.decode("");
                break;
            }
            default: {
                extension = StringDecoder.decode("");
                break;
            }
        }
        File src = new File(mediaUri.getPath());
        // A millisecond timestamp keeps each saved file name distinct between saves.
        File dst = new File(AppSettings.DATA_DIR,
                "audio/" + System.currentTimeMillis() + extension);
        ThreadUtils.execute(() -> copyAudioFile(src, dst));
    }

    /**
     * Runs on the player's callbacks and updates the views directly. The play button is checked on
     * play and resume and unchecked on pause and stop.
     */
    private final class AudioProgressListener extends PlayerListener {
        @Override
        public final void onPlay() {
            playButton.setChecked(true);
        }

        @Override
        public final void onDurationChanged(long totalTime) {
            durationView.setText(formatTime(totalTime));
            // Duration and position are both in milliseconds, so progress and max share a scale. A
            // negative (unknown) value is clamped to 0.
            int max = (int) totalTime;
            progressBar.setMax(max < 0 ? 0 : max);
        }

        @Override
        public final void onStop() {
            playButton.setChecked(false);
        }

        @Override
        public final void onProgress(long currentTime) {
            currentTimeView.setText(formatTime(currentTime));
            int progress = (int) currentTime;
            progressBar.setProgress(progress < 0 ? 0 : progress);
        }

        @Override
        public final void onPause() {
            playButton.setChecked(false);
        }

        @Override
        public final void onResume() {
            playButton.setChecked(true);
        }
    }
}

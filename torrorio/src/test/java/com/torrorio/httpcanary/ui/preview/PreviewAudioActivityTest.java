/*
 * Drives the audio preview screen against Robolectric's shadow MediaPlayer. A four-byte cache file
 * is registered as a media source lasting 3,725,000 ms, the activity is started with its URI, and
 * main-looper time is advanced to stand in for playback. The play toggle, time labels and progress
 * bar are checked through pause, resume and running past the end. Finally the menu save is
 * triggered, and PreviewTests.awaitSaved confirms the copy matches the source byte for byte.
 */
package com.torrorio.httpcanary.ui.preview;

import static com.torrorio.httpcanary.ui.preview.PreviewTests.awaitSaved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.widget.CheckedImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PreviewAudioActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PreviewAudioActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's main looper is paused, so advancing its clock is what moves the shadow player
     * forward and runs any posted progress updates; "playing for ms" means idling that long.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsShowsProgress_pausesAndResumes_saveCopiesFile() throws Exception {
        File file = new File(app.getCacheDir(), "song");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.fromFile(file);
        // A one-element array lets the create listener hand out the player the activity builds,
        // which is needed later to seek it directly.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        // Without registered media info the shadow player has no duration for this data source;
        // 3,725,000 ms is 1 h 2 min 5 s, hence the 01:02:05 label and a bar maximum equal to the
        // raw milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(3_725_000, 0));
        activity = Robolectric.buildActivity(PreviewAudioActivity.class,
                new Intent(app, PreviewAudioActivity.class).putExtra("uri", uri)
                        .putExtra("mime-type", "audio/mpeg")).setup().get();
        CheckedImageView button = activity.findViewById(R.id.audio_btn_play);
        ProgressBar progress = activity.findViewById(R.id.audio_progress_bar);

        play(2500);
        assertTrue(button.isChecked());
        assertEquals("01:02:05", text(R.id.duration));
        // After 2,500 ms the current time reads 00:02: the half second is dropped, and the hour
        // field is omitted below an hour.
        assertEquals("00:02", text(R.id.current_time));
        assertEquals(3_725_000, progress.getMax());
        int paused = progress.getProgress();

        button.performClick();
        assertFalse(button.isChecked());
        play(3000);
        // Progress stays the same over 3 s of paused time, so updates stop together with the
        // player.
        assertEquals(paused, progress.getProgress());
        button.performClick();
        assertTrue(button.isChecked());
        play(1000);
        assertTrue(progress.getProgress() > paused);
        // Seeking 1,000 ms before the end and then idling 1,500 ms carries playback past the end,
        // which must uncheck the button.
        player[0].seekTo(3_724_000);
        play(1500); // to the end: stopped, and a tap plays it again
        assertFalse(button.isChecked());
        button.performClick();
        // Idling zero time runs the work the click posted without moving the player's clock.
        play(0);
        assertTrue(button.isChecked());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        File[] saved = awaitSaved("audio");
        assertEquals(1, saved.length);
        assertArrayEquals(bytes, Files.readAllBytes(saved[0].toPath()));
    }
}

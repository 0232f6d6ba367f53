/*
 * Shared helpers for the preview tests. One waits for a save running in the background to report
 * its result through a toast. The other checks both the clipboard text and the confirming toast
 * after a copy action.
 */
package com.torrorio.httpcanary.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.torrorio.httpcanary.config.AppSettings;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

final class PreviewTests {
    private PreviewTests() {
    }

    /** Waits for the background save to say it saved under DATA_DIR/folder; the files there. */
    static File[] awaitSaved(String folder) throws InterruptedException {
        String text = "Saved to " + AppSettings.DATA_DIR.getName() + "/" + folder + "/";
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so the
        // toast the save posts from its worker can actually be shown.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Returns every file in the folder; callers assert there is exactly one, so the folder
        // must hold only this test's output.
        return new File(AppSettings.DATA_DIR, folder).listFiles();
    }

    static void assertCopied(String text) {
        // Idling first runs any posted clipboard write and toast before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Copies text through the clipboard service of the App instance, reporting whether a clipboard was
 * available.
 */
package com.torrorio.httpcanary.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.torrorio.httpcanary.App;

public final class TextChecks {
    private TextChecks() {
    }

    /** Puts the text on the clipboard; false when there is no clipboard to take it. */
    public static boolean copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        // The clip has a null label and replaces whatever plain clip was there before.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}

/*
 * Shows a confirm_message dialog through DialogBuilder and routes its two buttons to the caller's
 * Callback.
 */
package com.torrorio.httpcanary.base;

import android.content.Context;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.widget.DialogBuilder;

public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Each button tap calls exactly one of these methods, so implement both.
     */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    /** Asks the user to confirm; OK calls onConfirm, Cancel onCancel. */
    public static void confirm(Context context, Callback callback) {
        new DialogBuilder(context)
                .setMessage(R.string.confirm_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> callback.onConfirm())
                .setNegativeButton(R.string.buttons_label_cancel, (dialog, which) -> callback.onCancel())
                .show();
    }
}

/*
 * Builds, but doesn't show, a dialog with the name as title and the value as message; the caller
 * shows it through the public dialog field.
 */
package com.torrorio.httpcanary.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.utils.TextChecks;
import com.torrorio.httpcanary.widget.DialogBuilder;

/** Shows a name and its value; Copy puts name, separator and value on the clipboard. */
public class CookieDetailDialog {
    public final Dialog dialog;

    public CookieDetailDialog(Context context, String name, String value, String separator) {
        // Copy joins the parts with no spaces added, so "sid", "=" and "abc" give "sid=abc". The
        // boolean from copyToClipboard picks the success or failure toast.
        dialog = new DialogBuilder(context)
                .setTitle(name)
                .setMessage(value)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setPositiveButton(R.string.dialog_btn_copy, (d, which) -> Toast.makeText(context,
                        TextChecks.copyToClipboard(name + separator + value)
                                ? R.string.toast_copy_success : R.string.toast_copy_failure,
                        Toast.LENGTH_SHORT).show())
                .create();
    }
}

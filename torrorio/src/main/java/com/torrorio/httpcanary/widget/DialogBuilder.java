/*
 * Wraps one AlertDialog.Builder and forwards each setter to it, returning itself so calls can be
 * chained. Calling a setter again replaces the earlier value on the builder. The chain has to end
 * in create or show to get the dialog.
 */
package com.torrorio.httpcanary.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogBuilder {
    private final AlertDialog.Builder builder;

    public DialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public DialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
        return this;
    }

    public DialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        builder.setItems(itemsId, listener);
        return this;
    }

    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /**
     * Turns off cancelling with the back key and with a touch outside, so the dialog closes only
     * through its buttons or items.
     */
    public DialogBuilder setUncancelable() {
        builder.setCancelable(false);
        return this;
    }

    /**
     * Builds the dialog without showing it; calls made on this builder afterwards do not change
     * it.
     */
    public AlertDialog create() {
        return builder.create();
    }

    /**
     * Builds the dialog and shows it at once, returning it so the caller can dismiss it later.
     */
    public AlertDialog show() {
        return builder.show();
    }
}

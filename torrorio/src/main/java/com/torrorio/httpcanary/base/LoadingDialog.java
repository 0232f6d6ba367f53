/*
 * Its content is a bare ProgressBar. Because of setCancelable(false), neither the back key nor an
 * outside tap dismisses it, so the caller must.
 */
package com.torrorio.httpcanary.base;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog that shows a spinner while work runs; it can't be cancelled. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}

/*
 * Shows short toasts. The View only supplies the Context, and the resource overload resolves its
 * text with getText before showing it.
 */
package com.torrorio.httpcanary.base;

import android.view.View;
import android.widget.Toast;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void showMessage(View view, int resId) {
        showMessage(view, view.getContext().getText(resId));
    }

    public static void showMessage(View view, CharSequence message) {
        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}

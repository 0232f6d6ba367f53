/*
 * Declares one callback that receives the clicked item's view and its position.
 */
package com.torrorio.httpcanary.widget;

import android.view.View;

/** A list whose items can be clicked from their own views. */
public interface ListInteractive {
    void clickItem(View view, int position);
}

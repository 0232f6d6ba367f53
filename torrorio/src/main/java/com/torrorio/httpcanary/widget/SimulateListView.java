/*
 * Builds one child view per adapter item, stacked vertically, and ignores later changes to the
 * adapter's data.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/** A list that lays out every item of its adapter, one under the other, to sit in a scrolling view. */
public class SimulateListView extends LinearLayout {

    public SimulateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        // The old rows are dropped first, so calling setAdapter again fully rebuilds the list.
        removeAllViews();
        // The adapter must not be null. No data observer is registered, so changed data shows only
        // after another setAdapter call.
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is always null, so each item gets a fresh view.
            addView(adapter.getView(i, null, this));
        }
    }
}

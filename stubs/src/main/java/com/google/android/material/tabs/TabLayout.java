// Stand-in for the material library's TabLayout, which can't be had here: only the members the app
// calls. One tab a page of the ViewPager, titled by its adapter; a click on a tab shows its page,
// and the tab of the page that shows is bold.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final LinearLayout strip;
    private ViewPager viewPager;
    private int mode = MODE_FIXED;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
        setFillViewport(true);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Only adapter changes are followed; a page set on the pager elsewhere leaves the bold tab
        // as it was, while material's TabLayout follows page changes.
        viewPager.addOnAdapterChangeListener(this::populate);
        populate();
    }

    /** MODE_FIXED shares the width between the tabs, MODE_SCROLLABLE scrolls them. */
    public void setTabMode(int mode) {
        this.mode = mode;
        setFillViewport(mode == MODE_FIXED);
        populate();
    }

    private void populate() {
        strip.removeAllViews();
        FragmentPagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 24, 24, 24);
            int position = i;
            tab.setOnClickListener(v -> {
                viewPager.setCurrentItem(position);
                markCurrent();
            });
            boolean fixed = mode == MODE_FIXED;
            strip.addView(tab, new LinearLayout.LayoutParams(fixed ? 0 : LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, fixed ? 1 : 0));
        }
        markCurrent();
    }

    /**
     * Bold type marks the selection here; material's TabLayout shows an indicator line and the
     * selected text colour.
     */
    private void markCurrent() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) strip.getChildAt(i)).setTypeface(null,
                    i == viewPager.getCurrentItem() ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}

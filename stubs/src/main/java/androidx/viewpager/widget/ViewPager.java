// Stand-in for androidx.viewpager's ViewPager, which can't be had here: only the members the app
// calls, and those its TabLayout stand-in calls. It shows one page of the adapter at a time and
// keeps the pages within the offscreen limit of it made.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<Runnable> adapterChangeListeners = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private View[] pages;
    private int offscreenPageLimit = 1;
    private int currentItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        removeAllViews();
        this.adapter = adapter;
        pages = new View[adapter.getCount()];
        currentItem = 0;
        populate();
        for (Runnable listener : adapterChangeListeners) {
            listener.run();
        }
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnAdapterChangeListener(Runnable listener) {
        adapterChangeListeners.add(listener);
    }

    /** Pages kept on each side of the current one; at least 1. */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        // The item is not clamped as in androidx; an index out of range leaves every page hidden.
        currentItem = item;
        populate();
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int last = Math.min(pages.length - 1, currentItem + offscreenPageLimit);
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i <= last; i++) {
            if (pages[i] == null) {
                pages[i] = adapter.instantiateItem(this, i);
                addView(pages[i]);
            }
        }
        // Pages once made stay as children, only hidden; androidx destroys pages beyond the
        // offscreen limit.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pages[i].setVisibility(i == currentItem ? VISIBLE : GONE);
            }
        }
    }
}

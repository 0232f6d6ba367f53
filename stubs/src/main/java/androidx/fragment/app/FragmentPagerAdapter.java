// Stand-in for androidx.fragment's pager adapter of fragments, which can't be had here: only the
// members the app calls, and the one its ViewPager stand-in calls.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** The view of the page's fragment, made for the container. */
    public View instantiateItem(ViewGroup container, int position) {
        // This returns the view, not the Fragment as androidx does, and never reuses a fragment
        // already added.
        return fragmentManager.add(getItem(position), container);
    }
}

/*
 * Checks that SelectionListView passes item clicks to its listener unless some Lockable among its
 * rows, even one nested inside a group, reports locked. In that case the click is dropped and
 * every Lockable is set locked, and a scroll state change clears the locks again.
 */
package com.torrorio.httpcanary.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectionListViewTest {

    /**
     * A minimal Lockable whose flag is a plain field, so the test can lock it directly and read
     * back what the list set.
     */
    static final class LockView extends View implements Lockable {
        boolean locked;

        LockView(Context context) {
            super(context);
        }

        @Override
        public boolean isLocked() {
            return locked;
        }

        @Override
        public void setLocked(boolean locked) {
            this.locked = locked;
        }
    }

    @Test
    public void forwardsClicksUnlessALockableChildIsLocked() {
        Context context = RuntimeEnvironment.getApplication();
        LockView first = new LockView(context);
        LockView nested = new LockView(context);
        FrameLayout second = new FrameLayout(context);
        second.addView(nested);
        View[] rows = {first, second};
        SelectionListView list = new SelectionListView(context, null);
        // The adapter hands back the prebuilt views, so the list's rows are exactly first and the
        // group holding nested.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.length; }
            public Object getItem(int position) { return rows[position]; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return rows[position]; }
        });
        // Measure and layout make the list build its rows from the adapter, so the views become
        // its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        List<Integer> clicks = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));

        list.clickItem(second, 1);
        assertEquals(List.of(1), clicks);

        // a locked row nested in a group swallows the click and locks every Lockable
        nested.locked = true;
        // first itself is unlocked, yet the click is still blocked because another row's nested
        // child is locked, and first ends up locked too.
        list.clickItem(first, 0);
        assertEquals(List.of(1), clicks);
        assertTrue(first.locked);

        // scrolling unlocks them, so clicks go through again
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.clickItem(first, 0);
        assertEquals(List.of(1, 0), clicks);
    }
}

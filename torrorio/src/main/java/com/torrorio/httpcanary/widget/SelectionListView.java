/*
 * A ListView that coordinates the Lockable leaf views inside its rows. While any of them is
 * locked, an item click locks them all instead of reaching the caller's listener, and any scroll
 * state other than idle unlocks them. Listeners given to setOnItemClickListener and
 * setOnScrollListener are wrapped rather than installed directly. It also lets a caller allow or
 * forbid parent touch interception and click an item from code.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class SelectionListView extends ListView implements ListInteractive, TouchInterceptor
{
    public SelectionListView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        // Passing null installs the wrapping scroll listener from the start, so scrolling unlocks
        // children even if no caller ever sets a listener.
        this.setOnScrollListener(null);
    }
    
    private void onItemClicked(final AdapterView.OnItemClickListener onItemClickListener, final AdapterView adapterView, final View view, final int position, final long id) {
        // A single locked descendant is enough to swallow the click, and all Lockable leaves are
        // then locked.
        if (this.hasLockedChild(this)) {
            this.setChildrenLocked(this, true);
            return;
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(adapterView, view, position, id);
        }
    }
    
    /**
     * Recurses depth first and applies the lock only to leaf views; a ViewGroup is never checked
     * as a Lockable itself.
     */
    private void setChildrenLocked(final View view, final boolean locked) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                this.setChildrenLocked(((ViewGroup)view).getChildAt(i), locked);
            }
            return;
        }
        if (view instanceof Lockable) {
            ((Lockable)view).setLocked(locked);
        }
    }
    
    @Override
    public final void allowInterception() {
        this.requestDisallowInterceptTouchEvent(false);
    }
    
    @Override
    public final void clickItem(final View view, final int position) {
        // Goes through performItemClick, so the wrapped listener and its lock check still apply.
        this.performItemClick(view, position, this.getItemIdAtPosition(position));
    }
    
    @Override
    public final void denyInterception() {
        this.requestDisallowInterceptTouchEvent(true);
    }
    
    /**
     * Uses the same traversal as setChildrenLocked and returns at the first locked leaf.
     */
    private boolean hasLockedChild(final View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                if (this.hasLockedChild(((ViewGroup)view).getChildAt(i))) {
                    return true;
                }
            }
        }
        else if (view instanceof Lockable) {
            return ((Lockable)view).isLocked();
        }
        return false;
    }
    
    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        super.setOnItemClickListener((adapterView, view, position, id) -> this.onItemClicked(onItemClickListener, adapterView, view, position, id));
    }
    
    @Override
    public void setOnScrollListener(final AbsListView.OnScrollListener onScrollListener) {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
            
            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Any state other than idle unlocks every Lockable descendant before the
                // caller's listener runs.
                if (scrollState != SCROLL_STATE_IDLE) {
                    SelectionListView.this.setChildrenLocked(SelectionListView.this, false);
                }
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }
        });
    }
    
    /**
     * Returns true after locking every Lockable leaf if at least one was already locked; otherwise
     * returns false without changing anything.
     */
    public final boolean tryLockChildren() {
        if (this.hasLockedChild(this)) {
            this.setChildrenLocked(this, true);
            return true;
        }
        return false;
    }
}

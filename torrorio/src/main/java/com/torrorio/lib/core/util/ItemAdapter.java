/*
 * Subclasses give a layout per position and fill a view from an item. getView inflates or reuses a
 * view and calls bindView. The list can be replaced with setItems; the adapter does not notify its
 * observers then.
 */
package com.torrorio.lib.core.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter binding each item to a view of the layout given for its position. */
public abstract class ItemAdapter<T> extends BaseAdapter {
    protected final Context context;
    private List<T> items;

    public ItemAdapter(Context context) {
        this(context, null);
    }

    public ItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks for an item.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Called only for positions below getCount, which is zero for a null list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is bound as it is, without checking which layout it was inflated
        // from.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(getLayoutId(position), parent, false);
        bindView(view, getItem(position), position);
        return view;
    }

    /**
     * Only finds a child by id in the given row view.
     */
    protected View findView(View view, int id) {
        return view.findViewById(id);
    }

    /** The layout of the item at this position. */
    protected abstract int getLayoutId(int position);

    protected abstract void bindView(View view, T item, int position);
}

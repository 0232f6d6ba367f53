/*
 * Builds a multi-choice list in code from the subclass's adapter. Taps on selectable items only
 * toggle their check; other items are unchecked again and passed to onItemClick.
 */
package com.torrorio.httpcanary.base;

import android.os.Bundle;
import android.widget.AbsListView;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.httpcanary.widget.SelectionListView;
import com.torrorio.lib.core.util.ItemAdapter;

import java.util.List;

/** A screen showing a list: a tap checks an item that can be selected, or else goes to onItemClick. */
public abstract class BaseListActivity extends BaseActivity {
    private ItemAdapter adapter;

    protected abstract ItemAdapter<?> createAdapter();

    protected abstract boolean canSelectItem(Object item);

    protected abstract void onItemClick(Object item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectionListView listView = new SelectionListView(this, null);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        // In CHOICE_MODE_MULTIPLE the ListView flips an item's checked state before this listener
        // runs, so an item that can't be selected is unchecked again here.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            if (!canSelectItem(item)) {
                listView.setItemChecked(position, false);
                onItemClick(item);
            }
        });
        setContentView(listView);
    }

    @SuppressWarnings("unchecked")
    protected void setList(List<?> list) {
        // Only valid after onCreate, which creates the adapter. The adapter's raw type is why the
        // unchecked warning is suppressed.
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }
}

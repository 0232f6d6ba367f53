/*
 * Shows a request URL as a clickable title above a list of its query parameters as name/value
 * pairs. The list's first row is an empty-list placeholder and its last row is an add button, both
 * created in onFinishInflate. Callers set url, adapter and the two editable flags, then call
 * refreshUrl and refreshQueries. Clicks on the title, the add button or a row open editor
 * activities for a result through the hosting Activity. Long-clicking a row deletes it after
 * confirmation. getUri rebuilds the full URI by appending each listed parameter to url in list
 * order.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.base.android.common.ItemAdapter;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.httpcanary.widget.SimulateListView;

import java.util.List;

public class HttpEditorURLView extends LinearLayout {
    private SimulateListView listView;
    private TextView urlText;

    private View emptyView;
    private View addButton;

    /**
     * Shown in the title and used as the base that getUri appends the listed parameters to.
     */
    public String url;
    public QueryAdapter adapter;

    /**
     * urlEditable gates only the title click; queryEditable gates the add button and row clicks.
     */
    public boolean urlEditable;
    public boolean queryEditable;

    public HttpEditorURLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Results can come back only to an Activity, so with any other kind of context the intent is
     * dropped.
     */
    private void startForResult(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    private void onUrlClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorURLActivity.class);
        intent.putExtra("url", url);
        // Request codes here are 512 for the URL, 513 for a new parameter and 514 for editing one,
        // so the result handler can tell them apart.
        startForResult(intent, 512);
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorQueryParameterActivity.class);
        startForResult(intent, 513);
    }

    public Uri getUri() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (adapter != null && !adapter.isEmpty()) {
            for (Pair<String, String> pair : adapter.getItems()) {
                builder.appendQueryParameter(pair.first, pair.second);
            }
        }
        return builder.build();
    }

    public String getUriString() {
        return getUri().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        urlText = findViewById(R.id.title);
        listView = findViewById(R.id.query_list_view);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        emptyView = inflater.inflate(R.layout.http_editor_url_empty, listView, false);
        addButton = inflater.inflate(R.layout.http_editor_url_add, listView, false);
        addButton.setOnClickListener(this::onAddClick);
        listView.addHeaderView(emptyView);
        listView.addFooterView(addButton);
        refreshUrl();
        refreshQueries();
    }

    /**
     * Returns early until onFinishInflate has found the title view.
     */
    public final void refreshUrl() {
        if (urlText == null) {
            return;
        }
        urlText.setText(url);
        // setOnClickListener makes a view clickable even when given null, so the setClickable call
        // after it is what turns clicks off.
        urlText.setOnClickListener(urlEditable ? this::onUrlClick : null);
        urlText.setClickable(urlEditable);
    }

    /**
     * Returns early before inflation. The adapter is attached once and later calls only re-notify
     * it. With no adapter the placeholder is forced visible.
     */
    public final void refreshQueries() {
        if (listView == null) {
            return;
        }
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        addButton.setVisibility(queryEditable ? VISIBLE : GONE);
    }

    public final class QueryAdapter extends ItemAdapter<Pair<String, String>> {
        private QueryAdapter(Context context, List<Pair<String, String>> items) {
            super(context, items);
        }

        public QueryAdapter(Context context, List items, byte unused) {
            this(context, items);
        }

        /**
         * Keeps the placeholder row visible only while there are no parameters.
         */
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty() ? VISIBLE : GONE);
            }
        }

        @Override
        protected final void bindView(View view, Object item, final int position) {
            final Pair<String, String> parameter = (Pair<String, String>) item;
            TextView name = (TextView) findChildView(view, R.id.query_name);
            name.setText(parameter.first);
            TextView value = (TextView) findChildView(view, R.id.query_value);
            value.setText(parameter.second);
            // Setting null instead of skipping clears any listener a reused row view may still
            // carry from an earlier editable bind.
            view.setOnClickListener(queryEditable ? v -> editParameter(position, parameter, v) : null);
            view.setOnLongClickListener(queryEditable ? v -> showDeleteDialog(position, v) : null);
        }

        private void editParameter(int position, Pair<String, String> parameter, View v) {
            Intent intent = new Intent(context, HttpEditorQueryParameterActivity.class);
            intent.putExtra("position", position);
            // The extra keys differ from the header editor's: "key" is used here instead of
            // "name".
            intent.putExtra("key", parameter.first);
            intent.putExtra("value", parameter.second);
            startForResult(intent, 514);
        }

        private boolean showDeleteDialog(int position, View v) {
            new DialogBuilder(HttpEditorURLView.this.getContext()).setTitle(R.string.dialog_delete_query)
                    .setPositiveButton(R.string.general_delete, (dialog, which) -> deleteParameter(position, dialog, which))
                    .setNegativeButton(R.string.general_cancel, null).show();
            return true;
        }

        private void deleteParameter(int position, DialogInterface dialog, int which) {
            // Uses the position captured when the row was bound.
            adapter.removeAt(position);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected final int getLayoutResId(int viewType) {
            return R.layout.list_item_query;
        }
    }
}

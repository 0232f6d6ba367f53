/*
 * Shows an HTTP message's headers as a list whose first row is an empty-list placeholder and whose
 * last row is an add button, both created in onFinishInflate. Callers assign the public adapter
 * and editable flag, then call refreshViews to attach the adapter and sync visibility. The inner
 * HeaderAdapter's notifyDataSetChanged shows the placeholder only while the list is empty. Add and
 * edit clicks open HttpEditorHeaderActivity for a result through the hosting Activity, while
 * delete changes the adapter directly after a confirmation dialog. updateContentLength rewrites
 * Content-Length to match a body length unless Transfer-Encoding makes it implicit.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.megatronking.netbare.http.packet.HttpHeader;
import com.torrorio.base.android.common.CollectionUtils;
import com.torrorio.base.android.common.ItemAdapter;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.httpcanary.widget.SimulateListView;

import java.util.List;

public class HttpEditorHeaderView extends LinearLayout {
    private SimulateListView listView;

    private View emptyView;
    private View addButton;

    public HeaderAdapter adapter;

    /**
     * Read in refreshViews and each time a row is bound, so a change shows only after refreshViews
     * or notifyDataSetChanged rebinds the rows.
     */
    public boolean editable;

    public HttpEditorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Results can come back only to an Activity, so with any other kind of context the intent is
     * dropped without starting anything.
     */
    private void startForResult(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorHeaderActivity.class);
        // Request code for a new header; edits use 769 and also carry the row position, so the
        // result handler can tell the two apart.
        startForResult(intent, 768);
    }

    /**
     * An empty header list gives null rather than being passed to ContentInfo.parse.
     */
    public ContentInfo getContentInfo() {
        List<HttpHeader> headers = getHeaders();
        if (CollectionUtils.isEmpty(headers)) {
            return null;
        }
        return ContentInfo.parse(headers);
    }

    /**
     * Requires adapter to be assigned first; with a null adapter this throws NullPointerException.
     */
    public List<HttpHeader> getHeaders() {
        return adapter.getItems();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.list_view);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        emptyView = inflater.inflate(R.layout.http_editor_header_empty, listView, false);
        addButton = inflater.inflate(R.layout.http_editor_header_add, listView, false);
        addButton.setOnClickListener(this::onAddClick);
        // The placeholder and add button are list rows, so they scroll with the headers.
        listView.addHeaderView(emptyView);
        listView.addFooterView(addButton);
        refreshViews();
    }

    /**
     * Returns early until onFinishInflate has found the list view, so callers may set adapter and
     * editable first and call this again later. The adapter is attached once; later calls only
     * re-notify it, which rebinds rows with the current editable flag. With no adapter the
     * placeholder is forced visible.
     */
    public final void refreshViews() {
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
        addButton.setVisibility(editable ? VISIBLE : GONE);
    }

    public final void updateContentLength(long length) {
        HttpHeader transferEncoding = null;
        HttpHeader contentLength = null;
        // Names match case-insensitively, and if a name occurs twice the last one found is kept.
        for (HttpHeader header : adapter.getItems()) {
            if (header.name.equalsIgnoreCase("Transfer-Encoding")) {
                transferEncoding = header;
            } else if (header.name.equalsIgnoreCase("Content-Length")) {
                contentLength = header;
            }
        }
        // If TransferEncoding.implicitLength accepts the Transfer-Encoding value, the length is
        // not sent as a header and any Content-Length is removed.
        if (transferEncoding != null && TransferEncoding.implicitLength(transferEncoding.value)) {
            // Do not need content length, remove it
            if (contentLength != null) {
                adapter.remove(contentLength);
            }
        } else {
            // For length 42: an existing "10" is replaced in place by "42", an existing "42"
            // returns early, and with no header "42" is appended.
            HttpHeader newHeader = new HttpHeader("Content-Length", String.valueOf(length));
            if (contentLength != null) {
                // Update content length
                if (TextUtils.equals(newHeader.value, contentLength.value)) {
                    // An unchanged value returns before notifyDataSetChanged, so the list is not
                    // redrawn.
                    return;
                }
                // Removing and re-adding at the same index keeps the header in its original
                // position.
                int index = adapter.getItems().indexOf(contentLength);
                adapter.removeAt(index);
                adapter.add(newHeader, index);
            } else {
                // New content length
                adapter.add(newHeader);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Non-static, so it reads the enclosing view's editable flag and emptyView and uses its
     * startForResult.
     */
    public final class HeaderAdapter extends ItemAdapter<HttpHeader> {
        private HeaderAdapter(Context context, List<HttpHeader> items) {
            super(context, items);
        }

        public HeaderAdapter(Context context, List items, byte unused) {
            this(context, items);
        }

        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty() ? VISIBLE : GONE);
            }
        }

        @Override
        protected final void bindView(View view, Object item, final int position) {
            final HttpHeader header = (HttpHeader) item;
            TextView name = (TextView) findChildView(view, R.id.name);
            name.setText(header.name);
            TextView value = (TextView) findChildView(view, R.id.value);
            value.setText(header.value);

            // Setting null instead of skipping clears any listener a reused row view may still
            // carry from an earlier editable bind.
            view.setOnClickListener(editable ? v -> editHeader(position, header, v) : null);
            // showDeleteDialog returns true, so the long click is consumed and does not also fire
            // the click listener.
            view.setOnLongClickListener(editable ? v -> showDeleteDialog(position, v) : null);
        }

        private void editHeader(int position, HttpHeader header, View v) {
            Intent intent = new Intent(context, HttpEditorHeaderActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("name", header.name);
            intent.putExtra("value", header.value);
            startForResult(intent, 769);
        }

        private boolean showDeleteDialog(int position, View v) {
            new DialogBuilder(HttpEditorHeaderView.this.getContext()).setTitle(R.string.dialog_delete_header)
                    .setPositiveButton(R.string.general_delete, (dialog, which) -> deleteHeader(position, dialog, which))
                    .setNegativeButton(R.string.general_cancel, null).show();
            return true;
        }

        private void deleteHeader(int position, DialogInterface dialog, int which) {
            // Uses the position captured when the row was bound.
            adapter.removeAt(position);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected final int getLayoutResId(int viewType) {
            return R.layout.list_item_header;
        }
    }
}

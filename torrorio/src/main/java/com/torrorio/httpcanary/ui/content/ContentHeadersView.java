/*
 * Shows a captured request's or response's headers as a scrolling list of rows. HeaderAdapter
 * turns each entry into one styled "name: value" row and wires two gestures on it. A tap routes by
 * header name: cookie headers go to their preview screens, a referer with a query goes to a URL
 * preview, and anything else opens a plain detail dialog. A long press copies the value to the
 * clipboard. The view's child references exist only once onFinishInflate has run.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ui.dialog.CookieDetailDialog;
import com.torrorio.httpcanary.ui.preview.PreviewCookieActivity;
import com.torrorio.httpcanary.ui.preview.PreviewSetCookiesActivity;
import com.torrorio.httpcanary.ui.preview.PreviewURLActivity;
import com.torrorio.httpcanary.utils.TextChecks;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.lib.common.util.CollectionUtils;
import com.torrorio.lib.common.util.ItemAdapter;
import com.torrorio.lib.common.util.StyledText;

import java.util.List;

public class ContentHeadersView extends ScrollView {
    /**
     * These three children are looked up in onFinishInflate and stay null before inflation
     * completes.
     */
    TextView titleView;
    SimulateListView listView;
    View emptyView;

    public ContentHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.headers_text);
        emptyView = findViewById(R.id.headers_no_headers);
        listView = findViewById(R.id.headers_list);
    }

    final class HeaderAdapter extends ItemAdapter {
        private Activity activity;
        private HeaderAdapter(Activity a, List<HttpCaptureRecord.Entry> data) {
            super(a, data);
            activity = a;
        }

        /**
         * Returning true consumes the long press, so the row's click handler does not also run.
         */
        private boolean onValueLongClick(final HttpCaptureRecord.Entry entry, View view) {
            // The toast reports success only when the header value is put on the clipboard;
            // otherwise it shows the failure message.
            ViewUtils.showToast(ContentHeadersView.this, TextChecks.copyToClipboard(entry.value) ? R.string.copy_content_succeed : R.string.copy_content_failed);
            return true;
        }

        /**
         * Routes a tap by header name, compared without case; an empty or null value does nothing
         * at all.
         */
        private void onValueClick(final HttpCaptureRecord.Entry entry, View view) {
            if (TextUtils.isEmpty(entry.value)) {
                return;
            } else if ("Cookie".equalsIgnoreCase(entry.name)) {
                Intent intent = new Intent(activity, PreviewCookieActivity.class);
                intent.putExtra("cookie", entry.value);
                activity.startActivity(intent);
                return;
            } else if ("Set-Cookie".equalsIgnoreCase(entry.name)) {
                String host = null;
                // Set-Cookie preview needs the domain, taken from the first Host entry in this
                // same adapter's items; with no Host header the extra is passed as null.
                for (HttpCaptureRecord.Entry e : getItems()) {
                    if ("Host".equalsIgnoreCase(e.name)) {
                        host = e.value;
                        break;
                    }
                }
                Intent intent = new Intent(activity, PreviewSetCookiesActivity.class);
                intent.putExtra("host", host);
                intent.putExtra("set-cookie", entry.value);
                activity.startActivity(intent);
                return;
            } else if ("referrer".equalsIgnoreCase(entry.name) || "referer".equalsIgnoreCase(entry.name)) {
                Uri uri = Uri.parse(entry.value);
                try {
                    // getQueryParameterNames throws UnsupportedOperationException for an opaque
                    // URI such as "about:blank"; the catch lets that case fall through to the
                    // dialog.
                    if (!CollectionUtils.isEmpty(uri.getQueryParameterNames())) {
                        Intent intent = new Intent(activity, PreviewURLActivity.class);
                        intent.putExtra("uri", uri);
                        activity.startActivity(intent);
                        return;
                    }
                } catch (UnsupportedOperationException ignored) {}
            }
            // Show common dialog as default.
            CookieDetailDialog dialog = new CookieDetailDialog(
                    activity, entry.name, entry.value,
                    activity.getString(R.string.colon)
            );
            dialog.dialog.show();
        }

        @Override
        protected final int getItemLayout(int type) {
            return R.layout.item_http_header;
        }

        @Override
        protected final void bindView(final View view, final Object item, int position) {
            final HttpCaptureRecord.Entry entry = (HttpCaptureRecord.Entry) item;
            TextView nameView = (TextView) findView(view, R.id.header_text);

            StyledText nameText = new StyledText(entry.name);
            nameText.color(getResources().getColor(R.color.purple)).bold()
                    .append(getResources().getString(R.string.colon)).append(" ")
                    .append(new StyledText(entry.value)
                    .color(getResources().getColor(R.color.deep_gray)).text);
            nameView.setText(nameText.text);
            // Both listeners are set on every bind, so a recycled row always acts on the entry it
            // currently shows.
            nameView.setOnClickListener(v -> onValueClick(entry, v));
            nameView.setOnLongClickListener(v -> onValueLongClick(entry, v));
        }
    }
}

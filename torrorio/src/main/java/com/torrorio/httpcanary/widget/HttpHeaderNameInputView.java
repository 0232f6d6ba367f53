/*
 * Sets up an auto-complete field whose suggestions come from a fixed array of HTTP header names,
 * fed through a plain ArrayAdapter.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/** A header name field that offers the common request and response header names. */
public class HttpHeaderNameInputView extends AutoCompleteTextView {
    /**
     * The ArrayAdapter filter offers the names whose start matches the typed text, ignoring case,
     * so typing "con" gives Connection and the Content headers.
     */
    private static final String[] NAMES = {"Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",
            "Accept-Ranges", "Authorization", "Cache-Control", "Connection", "Content-Disposition",
            "Content-Encoding", "Content-Language", "Content-Length", "Content-Type", "Cookie", "Date",
            "ETag", "Expires", "Host", "If-Modified-Since", "If-None-Match", "Last-Modified", "Location",
            "Origin", "Pragma", "Range", "Referer", "Server", "Set-Cookie", "Transfer-Encoding",
            "Upgrade", "User-Agent", "Vary", "X-Requested-With"};

    public HttpHeaderNameInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, NAMES));
    }
}

/*
 * Keeps a static table from header name to typical values and swaps the field's adapter each time
 * setHeaderName is called. Until the first call, the field offers no suggestions.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.Map;
import java.util.TreeMap;

/** A header value field that offers the common values of the header named by setHeaderName. */
public class HttpHeaderValueInputView extends AutoCompleteTextView {
    /**
     * Keys are compared ignoring case, so "content-type" and "Content-Type" find the same entry.
     */
    private static final Map<String, String[]> VALUES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Accept and Content-Type share this one array, as do the two encoding headers below; a
        // change to one list changes both.
        String[] types = {"*/*", "application/json", "application/octet-stream",
                "application/x-www-form-urlencoded", "multipart/form-data", "text/html", "text/plain"};
        String[] encodings = {"br", "deflate", "gzip", "identity"};
        VALUES.put("Accept", types);
        VALUES.put("Content-Type", types);
        VALUES.put("Accept-Encoding", encodings);
        VALUES.put("Content-Encoding", encodings);
        VALUES.put("Cache-Control", new String[]{"max-age=0", "no-cache", "no-store", "private", "public"});
        VALUES.put("Connection", new String[]{"close", "keep-alive", "Upgrade"});
        VALUES.put("Pragma", new String[]{"no-cache"});
        VALUES.put("Transfer-Encoding", new String[]{"chunked", "identity"});
    }

    public HttpHeaderValueInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Offers the values of this header; none for an unknown or null name. */
    public void setHeaderName(String name) {
        // The name is trimmed first, so " accept-encoding " still finds br, deflate, gzip and
        // identity.
        String[] values = name == null ? null : VALUES.get(name.trim());
        // A null adapter removes any suggestions left over from the header named before.
        setAdapter(values == null ? null
                : new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, values));
    }
}

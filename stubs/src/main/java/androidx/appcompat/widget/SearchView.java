// Stand-in for androidx.appcompat's SearchView, which can't be had here: only the members the app
// calls, over the platform's SearchView (setQueryHint, clearFocus and setOnCloseListener are the
// platform's).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    /** Told of each change of the query text. */
    public interface OnQueryTextListener {
        /**
         * Only the text-change callback exists here; the androidx interface also declares
         * onQueryTextSubmit.
         */
        boolean onQueryTextChange(String newText);
    }

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }
}

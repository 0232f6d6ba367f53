// Stand-in for androidx.appcompat's SearchView, which can't be had here: only the members the app
// calls, over the platform's SearchView (setQueryHint and setOnCloseListener are the platform's).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    /** Told of each change of the query text. */
    public interface ufc72 {
        boolean ﱰ(String newText);
    }

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the focus (and the keyboard) away from the query field. */
    public void ﱰ() {
        clearFocus();
    }

    public void setOnQueryTextListener(final ufc72 listener) {
        setOnQueryTextListener(listener == null ? null : new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.ﱰ(newText);
            }
        });
    }
}

// Stand-in for androidx.fragment's Fragment, which can't be had here: only the members the app calls.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    Context context;

    /** Sets the arguments. */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /** The context the fragment is attached to, null before. */
    public Context getContext() {
        return context;
    }

    public final String getString(int resId) {
        // Before attach this throws NullPointerException, where androidx throws
        // IllegalStateException.
        return context.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}

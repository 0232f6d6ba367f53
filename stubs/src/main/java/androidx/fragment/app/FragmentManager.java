// Stand-in for androidx.fragment's FragmentManager, which can't be had here: only the members the app calls.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentManager {
    final FragmentActivity host;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    /** Attaches the fragment to the host and makes its view for the container. */
    View add(Fragment fragment, ViewGroup container) {
        fragment.context = host;
        // Only onCreateView and onViewCreated run; androidx calls onAttach and onCreate first.
        View view = fragment.onCreateView(LayoutInflater.from(host), container, null);
        if (view != null) {
            fragment.onViewCreated(view, null);
        }
        return view;
    }
}

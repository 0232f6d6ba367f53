// Stand-in for androidx.fragment's FragmentManager, which can't be had here: only the members the app calls.
package androidx.fragment.app;

public class FragmentManager {
    final FragmentActivity host;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }
}

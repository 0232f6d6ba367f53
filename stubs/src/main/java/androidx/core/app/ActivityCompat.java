// Stand-in for androidx.core's ActivityCompat, which can't be had here: only the members the app calls.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This calls the platform directly, with none of androidx's handling below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}

/*
 * Static holder that init sets up once: the export folder under external storage and a
 * PreferenceStore over the private "settings" file. Both are null until init runs.
 */
package com.torrorio.httpcanary.config;

import android.content.Context;
import android.os.Environment;

import com.torrorio.common.core.utils.PreferenceStore;

import java.io.File;

public final class AppSettings {
    /** The folder on external storage that exports go to, as the screens' messages name it. */
    public static File DATA_DIR;
    private static PreferenceStore store;

    private AppSettings() {
    }

    public static void init(Context context) {
        DATA_DIR = new File(Environment.getExternalStorageDirectory(), "HttpCanary");
        store = new PreferenceStore(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    /**
     * Returns the PreferenceStore, not an AppSettings.
     */
    public static PreferenceStore getInstance() {
        return store;
    }
}

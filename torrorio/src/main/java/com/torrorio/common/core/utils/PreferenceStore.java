/*
 * Thin wrapper over a SharedPreferences. Reads return at once, while each put starts its own
 * editor, which the caller must apply or commit before anything is stored.
 */
package com.torrorio.common.core.utils;

import android.content.SharedPreferences;

public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** The value, or null when the key is absent. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /** The caller applies the returned editor. */
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        // A second put call makes a separate editor, so chain further puts on the returned editor
        // to save them together.
        return preferences.edit().putBoolean(key, value);
    }

    /** The caller applies the returned editor. */
    public SharedPreferences.Editor putString(String key, String value) {
        return preferences.edit().putString(key, value);
    }
}

/*
 * Loads an installed app's icon from the package manager when the image loader asks for it, by the
 * package name given at construction.
 */
package com.torrorio.httpcanary.utils.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

/** The icon of an installed app. */
public final class AppIconModel implements Glide.Model {
    private final String packageName;

    public AppIconModel(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Drawable load(Context context) throws Exception {
        // If no app with this package is installed, the package manager throws
        // NameNotFoundException, which passes out to the caller.
        return context.getPackageManager().getApplicationIcon(packageName);
    }
}

/*
 * Maps a screen index to an activity listed in R.array.activity_000_classes and reads that
 * activity's manifest label.
 */
package com.ixlerel.dev499794.app950031;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
final class TitleProvider {

    private TitleProvider() {
    }

    /** The screen's title from the manifest, or the app's name when the index names no screen. */
    static String getTitle(Context context, int index) {
        final String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range indices, negative ones included, skip the lookup and return the app name.
        if (index >= 0 && index < activityClasses.length) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                // Array entries are class names relative to the package, e.g. "Foo" resolves to
                // the package name plus ".Foo"; loadLabel falls back to the application's label
                // when the activity has none.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + activityClasses[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}

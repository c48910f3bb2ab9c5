/*
 * Looks up the app's display label, either from the label resource id in the application info or,
 * when there is none, from the package manager.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;

/**
 * The app's label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A resource id of 0 or -1 falls back to the label the package manager reports.
     */
    public static String getLabel(Context context, int labelResId) {
        // A positive id is a real string resource, so it is read directly.
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

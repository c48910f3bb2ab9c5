/*
 * Both checks ask the package manager whether any activity resolves the intent, so callers can
 * offer the chooser or the picker only when something can handle it.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The ways to set a wallpaper besides writing it with WallpaperManager.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    private static boolean isHandled(Intent intent) {
        PackageManager pm = MivorioApplication.getInstance().getPackageManager();
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Whether an app takes an image to set as wallpaper through the "Set as" chooser.
     */
    public static boolean canUseChooser() {
        return isHandled(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * Whether the system's wallpaper picker is there to fall back on.
     */
    public static boolean hasAlternative() {
        return isHandled(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void openAlternative(Activity activity) {
        // Throws ActivityNotFoundException when no activity handles the intent, so check
        // hasAlternative() first.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}

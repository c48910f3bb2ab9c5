/*
 * Wallpaper policy check that reaches WallpaperManager through the Application instance, so
 * callers need no Context.
 */
package com.mivorio.dev902825.app1033807;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What the device allows.
 */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    /**
     * True when the device has no wallpaper or its policy forbids setting one.
     */
    public static boolean isWallpaperDisabled() {
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        // On releases before Android N the answer is always false, because isSetWallpaperAllowed
        // exists only from N.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed());
    }
}

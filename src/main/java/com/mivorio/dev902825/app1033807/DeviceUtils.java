/*
 * Screen-size helper that limits decoded bitmaps to the physical display.
 */
package com.mivorio.dev902825.app1033807;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Facts about the device that decoding depends on.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * The largest bitmap side worth decoding: the longer side of the display, in pixels.
     */
    public static int getMaxBitmapSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Taking the larger side gives the same answer in both orientations: a 1080 by 2340
        // display gives 2340.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}

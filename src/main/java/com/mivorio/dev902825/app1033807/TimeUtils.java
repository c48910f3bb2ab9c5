/*
 * Formats a duration for display; negative values are clamped to 0 and give 0:00, and one hour
 * gives 60:00.
 */
package com.mivorio.dev902825.app1033807;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 65000 gives "1:05". Minutes are not wrapped into hours.
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

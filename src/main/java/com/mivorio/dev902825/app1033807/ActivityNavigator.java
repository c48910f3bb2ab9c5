/*
 * Starts one activity from another through a single static helper that hands the intent to the
 * calling activity.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens one screen from another.
 */
public final class ActivityNavigator {
    private ActivityNavigator() {
    }

    public static void start(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}

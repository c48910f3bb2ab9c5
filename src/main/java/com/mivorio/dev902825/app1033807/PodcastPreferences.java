/*
 * Reads the chosen player type by its stored enum name, falling back to STREAM when player_type
 * was never written.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no PlayerType constant.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}

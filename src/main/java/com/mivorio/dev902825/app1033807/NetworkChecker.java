/*
 * Connectivity queries made through the Application's ConnectivityManager, so callers need no
 * Context.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether queued downloads may start on the current network.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no default network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start by themselves only on a network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        // Both conditions must hold: a connected Wi-Fi network usually passes, while mobile data
        // is usually metered and fails.
        return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
    }
}

/*
 * Interstitial helper that never loads or shows anything: every check returns false, reload does
 * nothing, and the ad type is AdTypes.NONE.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;

public final class NoOpInterstitialHelperA extends InterstitialHelperBase {

    @Override
    protected final boolean canShowIn(Activity activity) {
        return false;
    }

    @Override
    protected final boolean canShow() {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void reload() {
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    @Override
    protected final boolean shouldShowIn(Activity activity) {
        return false;
    }
}

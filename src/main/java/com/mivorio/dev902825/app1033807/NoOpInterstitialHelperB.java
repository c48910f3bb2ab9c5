/*
 * Interstitial helper that never shows anything: canShow, canShowIn, shouldShowIn and isLoaded all
 * return false, reload is empty, and getAdType returns AdTypes.NONE.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;

public final class NoOpInterstitialHelperB extends InterstitialHelperBase {
    public NoOpInterstitialHelperB() {
    }

    @Override
    protected final boolean canShow() {
        return false;
    }

    @Override
    protected final boolean canShowIn(Activity activity) {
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
    protected final boolean shouldShowIn(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }
}

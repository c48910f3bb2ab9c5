// Stand-in for the ad service's hooks: no ad SDK is part of this build, so every hook shows and
// loads nothing. See the README.
package com.mivorio.dev902825.app1033807;

import android.app.Activity;

final class AdTypes {
    static final int NONE = 0;

    private AdTypes() {
    }
}

final class AdHelper {
    private AdHelper() {
    }

    static void refreshAds() {
    }
}

final class AdLoader {
    private AdLoader() {
    }

    static void load() {
    }
}

final class StartupTasks {
    private StartupTasks() {
    }

    static void run() {
    }

    static void resume() {
    }
}

abstract class InterstitialHelperBase {
    protected abstract boolean canShowIn(Activity activity);

    protected abstract boolean canShow();

    protected abstract boolean isLoaded();

    protected abstract void reload();

    protected abstract int getAdType();

    protected abstract boolean shouldShowIn(Activity activity);
}

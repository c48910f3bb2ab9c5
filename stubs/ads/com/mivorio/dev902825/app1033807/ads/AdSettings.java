// Stand-in for the ad service's settings: no ad SDK is part of this build. See the README.
package com.mivorio.dev902825.app1033807.ads;

public final class AdSettings {
    /** The ad mode; 0 is no ads. */
    public static final int mode = 0;

    private AdSettings() {
    }
}

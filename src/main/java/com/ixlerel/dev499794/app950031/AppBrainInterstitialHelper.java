/*
 * Interstitial helper for one named network that never offers an ad: canShowAd, isLoaded,
 * shouldShow and isSkippable all return false, getPriority returns AdConstants.DEFAULT_PRIORITY,
 * and reset has no state to clear.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public final String getNetworkName() {
        return "appbrain";
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return AdConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final boolean isSkippable() {
        return false;
    }

    @Override
    protected final void reset() {

    }
}

/*
 * Interstitial helper that never shows an ad: each check returns false, getPriority returns
 * AdConstants.DEFAULT_PRIORITY, reset does nothing, and unlike AppBrainInterstitialHelper it does
 * not override getNetworkName.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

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

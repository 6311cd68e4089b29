/*
 * Abstract contract for an interstitial ad helper. Subclasses say whether an ad is loaded, may be
 * shown and should be shown, and report its priority and whether it is skippable. reset() clears
 * the helper's state, and getNetworkName() defaults to "none".
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;

/**
 * Stand-in base of the interstitial ad helpers: the ad networks are not part of this build, and
 * its subclasses never report an ad as loaded or showable.
 */
public abstract class InterstitialHelperBase {

    public String getNetworkName() {
        return "none";
    }

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean shouldShow(Activity activity);

    protected abstract int getPriority();

    protected abstract boolean isSkippable();

    protected abstract void reset();
}

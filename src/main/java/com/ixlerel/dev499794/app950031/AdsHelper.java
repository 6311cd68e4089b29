/*
 * Gives screens a banner hook and a refresh hook that both return without doing anything, so
 * callers can invoke them with no ad setup at all.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;
import android.widget.LinearLayout;

import com.ixlerel.dev499794.app950031.ads.AdConfig;

/**
 * Stand-in for the ad networks' banners, which are not part of this build: it shows no ad and
 * leaves the banner slot empty.
 */
final class AdsHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AdsHelper() {
    }

    /** Would fill the screen's banner slot; shows no ad. */
    static void loadContentAds(Activity activity, LinearLayout adLayout, AdConfig config) {
    }

    /** Would refresh the ad networks' state; there is none. */
    static void update() {
    }
}

/*
 * Holds a shared integer constant for the interstitial helpers; the class cannot be instantiated.
 */
package com.ixlerel.dev499794.app950031;

/**
 * Constants of the interstitial helpers (stand-ins: the ad networks are not part of this build).
 */
final class AdConstants {

    static final int DEFAULT_PRIORITY = 0;

    /**
     * Private, so the class only offers its static constant.
     */
    private AdConstants() {
    }
}

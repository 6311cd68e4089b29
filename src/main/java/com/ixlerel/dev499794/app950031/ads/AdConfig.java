/*
 * Holds one shared AdConfig with no settings; the private constructor keeps DEFAULT the only
 * instance.
 */
package com.ixlerel.dev499794.app950031.ads;

/**
 * Stand-in for a banner's ad network settings; the ad networks are not part of this build.
 */
public final class AdConfig {

    public static final AdConfig DEFAULT = new AdConfig();

    private AdConfig() {
    }
}

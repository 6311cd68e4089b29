/*
 * Static network checks that go through a Context stored once by setContext(). Both public checks
 * read the active NetworkInfo via activeNetwork().
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, asked of the ConnectivityManager of the application context handed in at start.
 */
final class NetworkUtils {

    /**
     * Static and so held for the process's lifetime, which is why an application context is passed
     * in rather than an activity.
     */
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        // Until this is called, every check reports no network.
        context = applicationContext;
    }

    /** True when a network is active and connected. */
    static boolean isConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    static boolean isWifi() {
        final NetworkInfo info = activeNetwork();
        // A connected mobile network makes isConnected() true but this false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The active network, or null when there is none or no context has been handed in. */
    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}

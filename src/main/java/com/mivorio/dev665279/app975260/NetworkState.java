/*
 * Static checks of ConnectivityManager's active network. A missing context, a missing service or
 * no active network all read as no network, so downloads stay blocked until the context is set.
 */
package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for downloads. They read the active network through the application
 * context that AudioCacheService hands over when it is created; without it they report no network.
 */
public class NetworkState {
    /**
     * Package-private and static: one context is shared by every caller, and only code in this
     * package can set it.
     */
    static Context context;

    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    // A network is there, connected or connecting
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // A connecting network counts as well, so this can be true before data flows;
        // isConnected() is the stricter test.
        return info != null && info.isConnectedOrConnecting();
    }

    // A network is connected and can pass data
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    // Queued downloads may run: a connected network
    public static boolean isDownloadAllowed() {
        // Only connectedness decides; the type of the network plays no part.
        return isConnected();
    }
}

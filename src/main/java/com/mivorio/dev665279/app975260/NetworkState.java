package com.mivorio.dev665279.app975260;

/**
 * Connectivity checks for downloads. SKELETON: the audio cache part completes it.
 */
public class NetworkState {
    public static boolean isAvailable() {
        throw new UnsupportedOperationException("skeleton");
    }

    public static boolean isConnected() {
        throw new UnsupportedOperationException("skeleton");
    }

    public static boolean isDownloadAllowed() {
        throw new UnsupportedOperationException("skeleton");
    }
}

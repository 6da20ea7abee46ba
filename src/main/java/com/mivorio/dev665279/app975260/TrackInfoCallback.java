package com.mivorio.dev665279.app975260;

/**
 * Receives the result of a track-info task (StreamInfoTask, MetadataTask or RemoteInfoTask) on the
 * main thread.
 */
public interface TrackInfoCallback {
    void onInfoReady(StreamInfo info);

    void onError(String error);
}

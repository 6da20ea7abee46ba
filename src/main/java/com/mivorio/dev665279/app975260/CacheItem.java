package com.mivorio.dev665279.app975260;

/**
 * One entry of the download cache. SKELETON: the audio cache part completes it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PAUSED, PLAYING, STOPPED, STREAMING, READY, ERROR, CANCELLED
    }

    public String fileName;
    public boolean saved;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        throw new UnsupportedOperationException("skeleton");
    }
}

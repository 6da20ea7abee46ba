/*
 * A plain mutable record with public fields and no behaviour; a fresh item has an empty file name,
 * is not saved, has state NONE and has progress 0.
 */
package com.mivorio.dev665279.app975260;

/**
 * One entry of the download cache (AudioCacheMap): the name of the item's file in the cache
 * folder, whether its contents are saved there, its state and its playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PAUSED, PLAYING, STOPPED, STREAMING, READY, ERROR, CANCELLED
    }

    public String fileName = "";
    public boolean saved;
    public CacheState state = CacheState.NONE;
    // Set through AudioCacheService.setItemProgress
    public int progress;

    // The item of a key that is not tracked
    public static CacheItem empty() {
        // A new object on every call, so changing one returned item never affects another.
        return new CacheItem();
    }
}

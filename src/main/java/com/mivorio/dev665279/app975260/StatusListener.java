/*
 * Callback that receives a cache item's URI together with its new state.
 */
package com.mivorio.dev665279.app975260;

/**
 * Told of every change of a cache item's state (AudioCacheMap.setStatus).
 */
public interface StatusListener
{
    void onStatusChanged(String URI, CacheItem.CacheState status);
}

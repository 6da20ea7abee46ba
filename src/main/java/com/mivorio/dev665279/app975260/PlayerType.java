/*
 * A one-value enum: STREAM is the only play mode.
 */
package com.mivorio.dev665279.app975260;

/**
 * How a screen plays its items, as PodcastPreferences gives it; the screens keep it in a field.
 */
public enum PlayerType {
    STREAM
}

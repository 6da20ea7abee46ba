/*
 * Supplies the player type a screen reads in onStart. getPlayerType always returns STREAM,
 * whatever activity is passed.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;

/**
 * Playback preferences a screen reads when it starts.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Activity activity) {
        return PlayerType.STREAM;
    }
}

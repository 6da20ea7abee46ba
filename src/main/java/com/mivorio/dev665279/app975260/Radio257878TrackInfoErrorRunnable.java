/*
 * Failure path for a track-info lookup on Radio257878. It closes dialog 3 and shows a long toast,
 * leaving every trackInfo field and showingTrackInfo untouched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257878TrackInfoErrorRunnable implements Runnable {
    final Radio257878 radio;

    Radio257878TrackInfoErrorRunnable(Radio257878 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}

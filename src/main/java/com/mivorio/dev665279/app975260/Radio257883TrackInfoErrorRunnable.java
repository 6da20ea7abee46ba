/*
 * Handles the track-info failure case on Radio257883. No trackInfo field, showingTrackInfo or
 * timer helper is touched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Radio257883TrackInfoErrorRunnable implements Runnable {
    final Radio257883 radio;

    Radio257883TrackInfoErrorRunnable(final Radio257883 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio is the Toast's Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

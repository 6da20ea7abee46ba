/*
 * Failure path of a Radio257885 track-info lookup. It changes no trackInfo field or
 * showingTrackInfo and calls none of the access$ helpers.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257885TrackInfoErrorRunnable implements Runnable {
    final Radio257885 radio;
    
    Radio257885TrackInfoErrorRunnable(final Radio257885 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of the track info.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure path of a Radio257915 track-info request. Unlike the listener and
 * Radio257915ShowTrackInfoRunnable, it removes dialog 3 without calling dismissTrackInfoProgress
 * and does not open dialog 2.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257915TrackInfoErrorRunnable
        implements Runnable {
    final Radio257915 radio;

    Radio257915TrackInfoErrorRunnable(Radio257915 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        // Only a long toast is shown. The track info fields and showingTrackInfo are not changed.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}

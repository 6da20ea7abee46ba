/*
 * Handles a failed track-info lookup on Radio257877 and changes no trackInfo field or
 * showingTrackInfo.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Radio257877TrackInfoErrorRunnable implements Runnable {

    final Radio257877 outer;

    Radio257877TrackInfoErrorRunnable(Radio257877 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The outer activity serves as the Toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

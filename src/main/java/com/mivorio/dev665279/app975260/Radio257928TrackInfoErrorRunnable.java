/*
 * Runnable bound to one Radio257928 that ends a track-info request without info; the track fields
 * and showingTrackInfo are left as they were.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257928TrackInfoErrorRunnable implements Runnable {
    final Radio257928 owner;

    Radio257928TrackInfoErrorRunnable(Radio257928 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and shows a long toast in place of track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

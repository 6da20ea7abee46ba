/*
 * Failure path for track info: removes dialog 3 and shows a long error toast. The owner's
 * trackInfo fields and showingTrackInfo stay as they were.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257912TrackInfoErrorRunnable implements Runnable {
    final Radio257912 owner;

    Radio257912TrackInfoErrorRunnable(Radio257912 radio257912) {
        owner = radio257912;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

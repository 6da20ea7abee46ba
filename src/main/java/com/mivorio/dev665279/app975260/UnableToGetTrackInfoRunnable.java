/*
 * Runs when track info could not be fetched: it closes the owner's dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    UnableToGetTrackInfoRunnable(Radio257943 radio257943) {
        owner = radio257943;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257943 owner;
}

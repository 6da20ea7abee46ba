/*
 * Reports a failed track-info request on the Radio257923 activity by removing dialog 3 and showing
 * the unable_to_get_track_info toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257923TrackInfoErrorRunnable implements Runnable {
    final com.mivorio.dev665279.app975260.Radio257923 outer;

    Radio257923TrackInfoErrorRunnable(com.mivorio.dev665279.app975260.Radio257923 radio) {
        super();
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Holds one Radio257925 and, when run, ends a track-info request on it without opening dialog 2
 * and without touching any track field.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257925TrackInfoErrorRunnable implements Runnable {
    final Radio257925 outer;

    Radio257925TrackInfoErrorRunnable(Radio257925 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure as a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257930TrackInfoErrorRunnable implements Runnable {
    private final Radio257930 radio;

    Radio257930TrackInfoErrorRunnable(Radio257930 context) {
        this.radio = context;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}

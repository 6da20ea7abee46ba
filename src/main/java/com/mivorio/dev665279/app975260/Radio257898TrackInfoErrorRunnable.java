/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info text in a long toast, leaving
 * every track info field as it was.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257898TrackInfoErrorRunnable implements Runnable {
    final Radio257898 radio;
    Radio257898TrackInfoErrorRunnable(Radio257898 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 on Radio257924 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio257924 radio;

    TrackInfoErrorRunnable(Radio257924 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

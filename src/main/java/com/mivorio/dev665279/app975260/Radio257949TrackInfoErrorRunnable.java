/*
 * Failure counterpart of Radio257949's track info runnables: it does not fill or open dialog 2,
 * and only closes progress dialog 3 and reports the failure.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio257949TrackInfoErrorRunnable implements Runnable {

    final Radio257949 radio;

    Radio257949TrackInfoErrorRunnable(Radio257949 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

/*
 * Runnable for a failed lookup that only closes dialog 3 and shows a long unable_to_get_track_info
 * toast, leaving radio's track fields as they were.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257933NoTrackRunnable implements Runnable {

    final Radio257933 radio;

    Radio257933NoTrackRunnable(Radio257933 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and then reports the failure to the user with a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

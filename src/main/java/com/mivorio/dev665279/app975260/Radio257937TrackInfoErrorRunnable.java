/*
 * Runnable for a failed lookup that removes dialog 3 and shows a long unable_to_get_track_info
 * toast, leaving radio's track-info fields untouched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257937TrackInfoErrorRunnable implements Runnable {
    final Radio257937 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so the failure toast is not left behind an open dialog.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio257937TrackInfoErrorRunnable(Radio257937 radio) {
        this.radio = radio;
    }
}

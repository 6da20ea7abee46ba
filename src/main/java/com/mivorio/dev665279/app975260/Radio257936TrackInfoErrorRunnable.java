/*
 * Runnable for a failed lookup that closes dialog 3 and shows the unable_to_get_track_info message
 * as a toast, leaving radio's track-info fields unchanged.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257936TrackInfoErrorRunnable implements Runnable {
    private final Radio257936 radio;
    
    Radio257936TrackInfoErrorRunnable(Radio257936 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Track-info failure path for Radio257879. It sets no trackInfo field and leaves showingTrackInfo
 * unchanged.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257879TrackInfoErrorRunnable implements Runnable {
    final Radio257879 this$0;

    Radio257879TrackInfoErrorRunnable(Radio257879 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

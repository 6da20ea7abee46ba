/*
 * Posted when a track info lookup has no item to work on: it removes progress dialog 3 and reports
 * the failure with a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257888TrackInfoErrorRunnable implements Runnable {
    final Radio257888 this$0;

    Radio257888TrackInfoErrorRunnable(Radio257888 radio257888) {
        this$0 = radio257888;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257912TrackInfoErrorRunnable implements Runnable {
    final Radio257912 this$0;

    Radio257912TrackInfoErrorRunnable(Radio257912 radio257912) {
        this$0 = radio257912;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

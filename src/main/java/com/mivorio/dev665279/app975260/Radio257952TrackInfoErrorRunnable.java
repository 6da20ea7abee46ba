/*
 * Handles a failed track info lookup on a Radio257952 by closing dialog 3 and showing the
 * unable_to_get_track_info message in a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257952TrackInfoErrorRunnable implements Runnable {
    final Radio257952 this$0;

    Radio257952TrackInfoErrorRunnable(Radio257952 radio257952) {
        this$0 = radio257952;
    }

    @Override
    public final void run() {
               // Unlike the track info paths, this shows no dialog 2, only a long toast.
               this$0.removeDialog(3);

                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

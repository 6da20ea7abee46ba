/*
 * Runnable bound to one Radio257927 that removes dialog 3 and reports through a toast that track
 * info could not be obtained; no track field changes.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257927TrackInfoErrorRunnable
implements Runnable {
    final Radio257927 outer;

    Radio257927TrackInfoErrorRunnable(Radio257927 radio257927) {
        this.outer = radio257927;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

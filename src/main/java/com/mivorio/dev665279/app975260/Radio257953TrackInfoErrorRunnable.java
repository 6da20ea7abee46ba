/*
 * On a failed track info lookup for Radio257953, closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257953TrackInfoErrorRunnable implements Runnable {
    final Radio257953 this$0;

    Radio257953TrackInfoErrorRunnable(final Radio257953 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

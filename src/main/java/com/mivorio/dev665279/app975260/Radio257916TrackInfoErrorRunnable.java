/*
 * Failure path for a Radio257916 track-info request: removes dialog 3 and shows an error toast,
 * leaving the track fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257916TrackInfoErrorRunnable
    implements Runnable
{

    final Radio257916 this$0;

    Radio257916TrackInfoErrorRunnable(Radio257916 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

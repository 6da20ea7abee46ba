/*
 * Failure path for a Radio257913 track-info request: removes dialog 3 and shows an error toast. It
 * changes no track field and does not touch showingTrackInfo.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257913TrackInfoErrorRunnable
    implements Runnable
{

    Radio257913TrackInfoErrorRunnable(Radio257913 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257913 radio;
}

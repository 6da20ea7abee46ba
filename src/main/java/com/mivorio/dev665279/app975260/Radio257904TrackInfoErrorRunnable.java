/*
 * Failure path of a Radio257904 track info request. run closes progress dialog 3 and reports the
 * failure with a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257904TrackInfoErrorRunnable implements Runnable
{
    final Radio257904 radio;

    Radio257904TrackInfoErrorRunnable(Radio257904 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        // Duration 1 is Toast.LENGTH_LONG. This message replaces the track info.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable for the failure path of a Radio257892 track info request: it removes the progress
 * dialog (3) and shows unable_to_get_track_info, writing no track fields.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257892TrackInfoErrorRunnable implements Runnable
{
    Radio257892TrackInfoErrorRunnable(Radio257892 radio257892)
    {
        radio = radio257892;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257892 radio;
}

/*
 * Runnable that, on a Radio257942, ends a failed track info fetch with a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257942TrackInfoErrorRunnable
  implements Runnable
{

    final Radio257942 radio;

    Radio257942TrackInfoErrorRunnable(Radio257942 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3, then tells the user the track info could not be fetched.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

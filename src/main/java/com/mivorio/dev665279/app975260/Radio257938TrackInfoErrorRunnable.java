/*
 * Closes dialog 3 on the given Radio257938 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257938TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257938 radio;

    Radio257938TrackInfoErrorRunnable(Radio257938 radio257938)
    {
        radio = radio257938;
    }
}

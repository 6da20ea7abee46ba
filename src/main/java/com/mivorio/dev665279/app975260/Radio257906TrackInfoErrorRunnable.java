/*
 * Failure path of a Radio257906 track info request. run closes dialog 3 and shows a toast in place
 * of any info dialog.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257906TrackInfoErrorRunnable
    implements Runnable
{

    final Radio257906 radio;

    Radio257906TrackInfoErrorRunnable(Radio257906 radio1)
    {
        super();
        radio = radio1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message. A duration of 1 is Toast.LENGTH_LONG.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Failure path of a Radio257909 track info request. run closes progress dialog 3 and reports the
 * failure with a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257909TrackInfoErrorRunnable
        implements Runnable
{

    final Radio257909 radio;

    Radio257909TrackInfoErrorRunnable(Radio257909 radioMain)
    {
        radio = radioMain;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is cleared and no track info dialog is shown; only the toast appears.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }


}

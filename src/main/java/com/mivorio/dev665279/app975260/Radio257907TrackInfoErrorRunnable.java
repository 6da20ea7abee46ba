/*
 * Failure path of a Radio257907 track info request. run takes down progress dialog 3 and reports
 * the failure.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257907TrackInfoErrorRunnable implements Runnable
{
    final Radio257907 owner;

    Radio257907TrackInfoErrorRunnable(Radio257907 paramRadio)
    {
        this.owner = paramRadio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dialog 3 is closed and a long toast is shown instead of dialog 2.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

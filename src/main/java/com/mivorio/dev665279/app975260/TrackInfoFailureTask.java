/*
 * When run, closes dialog 3 on its Radio257939 owner and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoFailureTask
    implements Runnable
{
    TrackInfoFailureTask(final Radio257939 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257939 owner;
}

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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257939 owner;
}

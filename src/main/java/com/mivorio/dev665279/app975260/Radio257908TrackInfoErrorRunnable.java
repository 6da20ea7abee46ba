/*
 * Failure path of a Radio257908 track info request. run takes down progress dialog 3 and shows a
 * long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257908TrackInfoErrorRunnable
    implements Runnable
{

    final Radio257908 owner;

    Radio257908TrackInfoErrorRunnable(Radio257908 radio257908)
    {
        owner = radio257908;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3, then tells the user the track info could not be loaded.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

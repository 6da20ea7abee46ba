/*
 * Handles the failure case of a Radio257886 track-info lookup and holds only the owner.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257886TrackInfoErrorRunnable implements Runnable
{
    final Radio257886 owner;

    Radio257886TrackInfoErrorRunnable(final Radio257886 RADIO257886)
    {
        owner = RADIO257886;
    }

    @Override
    public final void run()
    {
        // No track info fields change; only dialog 3 is removed and a long toast is shown.
        owner.removeDialog(3);
        // The owner is the Toast's Context, and the text comes from a string resource.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Failure path for a Radio257880 track-info lookup. No trackInfo field or showingTrackInfo
 * changes.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257880TrackInfoErrorRunnable implements Runnable
{
    final Radio257880 outer;
    
    @Override
    public final void run() {
        // Removes dialog 3 before the toast so it is not left showing after the failure.
        outer.removeDialog(3);
        
        // The Radio257880 serves as the Toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Radio257880TrackInfoErrorRunnable(final Radio257880 outer) {
        this.outer = outer;
    }
}

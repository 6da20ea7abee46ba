/*
 * Runnable that ends a failed track-info lookup. It removes dialog 3 on the activity and reports
 * the failure with a toast built from the unable_to_get_track_info string.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257894TrackInfoErrorRunnable implements Runnable {

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of opening dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257894 outer;

    Radio257894TrackInfoErrorRunnable(Radio257894 activity) {
        outer = activity;
    }
}

/*
 * Ends a failed track-info request on the Radio257922 activity. It holds only the activity, so the
 * user sees the same message whatever went wrong.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257922TrackInfoErrorRunnable implements Runnable {
	final Radio257922			activity;
	Radio257922TrackInfoErrorRunnable(final Radio257922 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed, then a long toast tells the user track info could not be loaded.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

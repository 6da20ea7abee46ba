/*
 * Ends a failed track info fetch: dialog 3 is removed and the unable_to_get_track_info text is
 * shown, while the info fields keep their previous values.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257901TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Radio257901 activity;

	Radio257901TrackInfoErrorRunnable(Radio257901 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Shows a long toast in place of dialog 2. trackInfoAvailable is left unchanged.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes the owner's loading dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio257896 owner;

	TrackInfoErrorTask(final Radio257896 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		// Remove the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

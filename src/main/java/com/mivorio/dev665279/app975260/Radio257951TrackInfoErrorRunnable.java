/*
 * Runs after a failed track info lookup on a Radio257951: it closes dialog 3 on that activity and
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio257951TrackInfoErrorRunnable implements Runnable {
	final Radio257951 radio;

	// +++++++++++++++++++++++++++++++ constructors ++++++++++++++++++++++++++++++

	Radio257951TrackInfoErrorRunnable(Radio257951 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Closes dialog 3 of the Radio257910 activity it holds, then shows a long toast saying the track
 * info could not be obtained. Each run does both steps.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257910TrackInfoErrorRunnable implements Runnable {
	final Radio257910 radio;

	Radio257910TrackInfoErrorRunnable(Radio257910 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The dialog is removed before the toast is shown.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

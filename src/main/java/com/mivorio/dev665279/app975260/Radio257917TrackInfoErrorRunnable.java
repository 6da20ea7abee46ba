package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Builds a {@link Runnable} that removes the progress dialog and
 * displays a toast saying that track info is not available
 */
final class Radio257917TrackInfoErrorRunnable implements Runnable {
	private final Radio257917 radio;

	Radio257917TrackInfoErrorRunnable(final Radio257917 inRadio) {
		super();
		radio = inRadio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed. The track info fields and showingTrackInfo are left
		// untouched.
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

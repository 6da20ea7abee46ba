/*
 * Failure path of Radio257947's track info lookup: when run, it closes progress dialog 3 and shows
 * a long toast, and it leaves dialog 2 closed.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257947TrackInfoErrorRunnable implements Runnable {
	final Radio257947 radio;

	Radio257947TrackInfoErrorRunnable(final Radio257947 outer) {
		this.radio = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here as well, and a toast is shown instead of dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that ends a track-info request on one Radio257929 by removing dialog 3 and showing a
 * failure toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257929TrackInfoErrorRunnable implements Runnable {
	final Radio257929 radio;
	
	Radio257929TrackInfoErrorRunnable(Radio257929 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Shows a long toast in place of dialog 2. No info fields are changed.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

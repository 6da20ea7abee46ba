/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio257911 radio;

	TrackInfoErrorRunnable(Radio257911 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

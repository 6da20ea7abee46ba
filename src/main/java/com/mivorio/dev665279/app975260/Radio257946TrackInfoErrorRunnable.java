/*
 * A Runnable that closes the radio's dialog 3 and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257946TrackInfoErrorRunnable implements Runnable {

	final Radio257946	radio;
	
	Radio257946TrackInfoErrorRunnable(Radio257946 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}

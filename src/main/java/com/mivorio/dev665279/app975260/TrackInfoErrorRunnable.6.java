/*
 * Handles a failed track-info lookup: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio257931 radio;
	
	TrackInfoErrorRunnable(Radio257931 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    						
	}
}

/*
 * Removes dialog 3 on radio and shows a long toast saying track info could not be fetched; the
 * toast and dialog calls need the main thread.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257954ErrorToast implements Runnable {
	final Radio257954 radio;
	
	Radio257954ErrorToast(Radio257954 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

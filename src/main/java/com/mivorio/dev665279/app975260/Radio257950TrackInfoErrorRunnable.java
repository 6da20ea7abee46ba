/*
 * Closes Radio257950's progress dialog 3 and reports the failed lookup in a toast; the duration 1
 * passed here is the value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257950TrackInfoErrorRunnable implements Runnable {
	final Radio257950 radio;

	Radio257950TrackInfoErrorRunnable(Radio257950 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		// The dialog is removed before the toast so it does not stay on screen after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}

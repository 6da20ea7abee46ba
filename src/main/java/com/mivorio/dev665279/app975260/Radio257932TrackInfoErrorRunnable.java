/*
 * Runnable for a failed track-info lookup that closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, without touching radio's track-info fields.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track details.
 */
final class Radio257932TrackInfoErrorRunnable implements Runnable
{

	final Radio257932 radio;

	Radio257932TrackInfoErrorRunnable(Radio257932 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, com.mivorio.dev665279.app975260.R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}

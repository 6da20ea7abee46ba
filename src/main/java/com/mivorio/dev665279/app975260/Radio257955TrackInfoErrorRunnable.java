/*
 * Closes dialog 3 on a Radio257955 and shows a toast with the unable_to_get_track_info message
 * when track info could not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257955TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Here 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio257955 radio;

	Radio257955TrackInfoErrorRunnable(Radio257955 radio1)
	{
		radio = radio1;
	}
}

/*
 * Runnable for the failure path of a Radio257889 track info request; unlike the success paths it
 * writes no track fields and never opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257889TrackInfoErrorRunnable implements Runnable
{
	final Radio257889 radio;

	Radio257889TrackInfoErrorRunnable(Radio257889 r)
	{
		radio = r;
	}

	@Override
	public void run()
	{
		// Closes dialog 3 and tells the user track info is unavailable.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

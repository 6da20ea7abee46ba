/*
 * Holds only the Radio257914 activity, since the failure path needs no item. It shows the
 * unable_to_get_track_info text and changes no track field or showingTrackInfo.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows an error instead of track info.
 */
final class Radio257914TrackInfoErrorRunnable implements Runnable
{
	final Radio257914 radio;

	Radio257914TrackInfoErrorRunnable(Radio257914 radio257914)
	{
		super();
		radio = radio257914;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Reports a failed track-info request on the Radio257921 activity: dialog 3 is closed and a long
 * unable_to_get_track_info toast is shown.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257921MissingItemRunnable
implements Runnable
{
	final Radio257921 radio;

	Radio257921MissingItemRunnable(Radio257921 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is closed. No track dialog is shown on this path.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

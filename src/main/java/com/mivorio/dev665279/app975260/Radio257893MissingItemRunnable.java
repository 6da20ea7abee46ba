/*
 * Runnable for the failure path of a Radio257893 track info request; it shows
 * unable_to_get_track_info as a long toast and changes no track field.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257893MissingItemRunnable implements Runnable {
	final Radio257893 outer;
	
	Radio257893MissingItemRunnable(Radio257893 radio)
	{
		this.outer = radio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

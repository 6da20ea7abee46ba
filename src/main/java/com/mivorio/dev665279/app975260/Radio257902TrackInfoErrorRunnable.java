/*
 * Runs after a failed track info fetch: dialog 3 goes away and a toast reports the failure,
 * leaving the activity's track info fields unchanged.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257902TrackInfoErrorRunnable implements Runnable
{
	Radio257902TrackInfoErrorRunnable(Radio257902 paramRadio257902)
	{
		this$0 = paramRadio257902;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio257902 this$0;
}

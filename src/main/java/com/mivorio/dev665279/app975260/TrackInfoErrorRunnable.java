/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio257897 owner;

	TrackInfoErrorRunnable(Radio257897 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

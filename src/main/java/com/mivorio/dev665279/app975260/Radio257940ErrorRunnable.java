/*
 * Reports a failed track-info fetch to the user by removing dialog 3 on the owning Radio257940 and
 * showing a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257940ErrorRunnable implements Runnable
{
	final Radio257940 owner;

	Radio257940ErrorRunnable(Radio257940 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Close the download progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

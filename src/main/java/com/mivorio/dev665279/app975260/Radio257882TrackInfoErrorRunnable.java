/*
 * Track-info failure path for Radio257882. It leaves every trackInfo field and showingTrackInfo
 * unchanged and only shows a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257882TrackInfoErrorRunnable implements Runnable {
	Radio257882TrackInfoErrorRunnable(Radio257882 arg1) {
		owner = arg1;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	private final Radio257882 owner;
}

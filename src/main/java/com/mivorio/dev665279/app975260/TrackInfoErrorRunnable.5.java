package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	/* The activity showing the track info */
	private final Radio257926 owner;
	
	TrackInfoErrorRunnable(Radio257926 owner) {
		this.owner = owner;
	}

	/**
	 * Dialog and Toast calls need the UI thread, so post this runnable there.
	 */
	@Override public final void run() {
		/* Remove track info progress dialog here */
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}

/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257945TrackInfoErrorRunnable implements Runnable {
	Radio257945TrackInfoErrorRunnable(Radio257945 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Radio257945 outer;
}

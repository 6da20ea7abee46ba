/*
 * Runnable that removes dialog 3 on the activity held in this$0 and shows the
 * unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257895TrackInfoErrorRunnable implements Runnable {

	final Radio257895 this$0;

	Radio257895TrackInfoErrorRunnable(final Radio257895 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}

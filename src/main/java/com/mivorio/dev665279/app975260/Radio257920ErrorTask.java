/*
 * Runnable that closes dialog 3 on Radio257920 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257920ErrorTask implements Runnable {
	final Radio257920 outer;
	
	Radio257920ErrorTask(Radio257920 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
	}
}

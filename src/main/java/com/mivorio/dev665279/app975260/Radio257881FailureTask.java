/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257881FailureTask implements Runnable {

	final Radio257881 owner;

	Radio257881FailureTask(Radio257881 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}

}

/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info message as a toast, leaving
 * the track info fields unchanged.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257899TrackInfoErrorRunnable implements Runnable {
	final Radio257899 radio_257899;

Radio257899TrackInfoErrorRunnable(Radio257899 radio)
  {
	radio_257899 = radio;
  }

  @Override
  public final void run() {
	  radio_257899.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(radio_257899, R.string.unable_to_get_track_info, 1).show();
  }
}

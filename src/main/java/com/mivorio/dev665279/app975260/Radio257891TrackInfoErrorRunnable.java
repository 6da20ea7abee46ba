/*
 * Runnable for the failure path of a Radio257891 track info request: it removes the progress
 * dialog (3) and reports the failure in a toast, leaving the track fields as they were.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257891TrackInfoErrorRunnable implements Runnable
{
  final Radio257891 radio;

  Radio257891TrackInfoErrorRunnable(Radio257891 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

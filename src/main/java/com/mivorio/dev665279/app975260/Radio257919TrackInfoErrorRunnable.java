/*
 * Failure path for a Radio257919 track-info request. It holds no item and changes no trackInfo
 * field or showingTrackInfo, ending with a toast of unable_to_get_track_info.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257919TrackInfoErrorRunnable
  implements Runnable
{
  final Radio257919 radio;

  Radio257919TrackInfoErrorRunnable(Radio257919 radio257919)
  {
    this.radio = radio257919;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

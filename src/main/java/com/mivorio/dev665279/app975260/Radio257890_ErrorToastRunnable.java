/*
 * Removes dialog 3 from a Radio257890 screen, then shows the unable_to_get_track_info string as a
 * toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257890_ErrorToastRunnable implements Runnable {
  
  final Radio257890 radio;
  
  Radio257890_ErrorToastRunnable(Radio257890 outerThis) {
    this.radio = outerThis;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

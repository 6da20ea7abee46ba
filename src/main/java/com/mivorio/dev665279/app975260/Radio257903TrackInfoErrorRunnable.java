/*
 * Reports a failed track info request on Radio257903. run takes down progress dialog 3 and opens
 * no info dialog.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257903TrackInfoErrorRunnable implements Runnable {
  final Radio257903 radio;

  Radio257903TrackInfoErrorRunnable(Radio257903 radio257903) {
    radio = radio257903;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Dismisses the pending dialog and shows the failure as a long toast.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

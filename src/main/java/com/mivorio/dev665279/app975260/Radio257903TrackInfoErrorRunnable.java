package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257903TrackInfoErrorRunnable implements Runnable {
  final Radio257903 this$0;

  Radio257903TrackInfoErrorRunnable(Radio257903 radio257903) {
    this$0 = radio257903;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dismisses the pending dialog and shows the failure as a long toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Runnable that reports a failed track info lookup on a Radio257941 owner, closing dialog 3 before
 * a long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257941TrackInfoErrorRunnable implements Runnable {
  final Radio257941 this$0;
  
  Radio257941TrackInfoErrorRunnable(Radio257941 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

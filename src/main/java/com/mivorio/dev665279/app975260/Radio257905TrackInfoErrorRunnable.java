/*
 * Failure path of a Radio257905 track info request. run closes progress dialog 3 and tells the
 * user with a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257905TrackInfoErrorRunnable
  implements Runnable
{
  final Radio257905 owner;

  Radio257905TrackInfoErrorRunnable(Radio257905 paramRadio257905)
  {
    this.owner = paramRadio257905;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * When track info cannot be fetched for Radio257979, closes dialog 3 and shows the
 * unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class Radio257979TrackInfoErrorRunnable
	implements Runnable
{
	Radio257979TrackInfoErrorRunnable(Radio257979 radio)
	{
		this.radio = radio;
	}

	final Radio257979 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

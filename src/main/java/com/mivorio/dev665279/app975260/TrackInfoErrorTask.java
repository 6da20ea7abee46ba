/*
 * Runnable that dismisses the loading dialog and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev665279.app975260;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio257884 radio;

    TrackInfoErrorTask(Radio257884 aRadio) {
        radio = aRadio;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

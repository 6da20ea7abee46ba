package com.mivorio.dev665279.app975260;

import android.os.AsyncTask;

/**
 * Base of the three track-info tasks. SKELETON: the track-info part completes it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }
}

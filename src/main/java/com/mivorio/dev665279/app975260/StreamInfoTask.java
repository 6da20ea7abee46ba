package com.mivorio.dev665279.app975260;

/**
 * Reads a live stream's SHOUTcast status page 7.html. SKELETON: the track-info part completes it.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        throw new UnsupportedOperationException("skeleton");
    }
}

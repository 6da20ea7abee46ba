package com.mivorio.dev665279.app975260;

/**
 * Reads the tags of a remote file. SKELETON: the track-info part completes it.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        throw new UnsupportedOperationException("skeleton");
    }
}

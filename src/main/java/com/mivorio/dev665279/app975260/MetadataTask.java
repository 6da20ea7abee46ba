package com.mivorio.dev665279.app975260;

/**
 * Reads the tags of a bundled asset. SKELETON: the track-info part completes it.
 */
public class MetadataTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        throw new UnsupportedOperationException("skeleton");
    }
}

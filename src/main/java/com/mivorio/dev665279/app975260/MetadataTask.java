/*
 * Runs on a worker thread through TrackInfoTask: doInBackground points a MediaMetadataRetriever at
 * the asset's slice of its file, given by start offset and length, and hands it to the inherited
 * readTags.
 */
package com.mivorio.dev665279.app975260;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of a bundled asset, given as the descriptor that
 * AssetManager.openFd returned. An asset the retriever cannot read gives onError.
 */
public class MetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            error = "Unable to read the asset's tags: " + e;
            return null;
        } finally {
            // Released on every path, after a successful read as well.
            release(retriever);
        }
    }
}

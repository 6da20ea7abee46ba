/*
 * Runs in the background as a TrackInfoTask and gets its result from the inherited readTags. The
 * retriever is always released through the inherited release.
 */
package com.mivorio.dev665279.app975260;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote file from its URL. A file the retriever
 * cannot reach or read gives onError.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The (url, headers) form reads over the network; the one-argument form takes a path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException such as IllegalArgumentException for a
            // source it cannot open. Here that becomes the error text and a null result. params[0]
            // must hold the URL.
            error = "Unable to read the tags of " + params[0] + ": " + e;
            return null;
        } finally {
            release(retriever);
        }
    }
}

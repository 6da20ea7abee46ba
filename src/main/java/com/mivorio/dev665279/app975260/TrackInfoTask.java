/*
 * Reads title, artist, album and year tags from a MediaMetadataRetriever into a StreamInfo, with
 * missing tags as empty strings. AsyncTask subclasses then hand that result, or the error text
 * they stored, to a TrackInfoCallback on the main thread. A subclass sets error before returning
 * null from doInBackground, so onPostExecute can send the failure to onError.
 */
package com.mivorio.dev665279.app975260;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three track-info tasks: StreamInfoTask (a live stream's status), MetadataTask (a
 * bundled asset's tags) and RemoteInfoTask (a remote file's tags). doInBackground returns what it
 * found, or null after setting error; the result or the error then reaches the callback on the main
 * thread. A task stopped with cancel(true) delivers nothing: AsyncTask then calls onCancelled
 * instead of onPostExecute.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    /**
     * Receives exactly one of onInfoReady or onError for each task that finishes without being
     * cancelled.
     */
    protected final TrackInfoCallback callback;
    /** Why doInBackground returned null. */
    protected String error;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onInfoReady(info);
        } else {
            callback.onError(error);
        }
    }

    /** The title, artist, album and year tags of the retriever's data source, "" for a missing tag. */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Callers need no try/catch of their own around release: an IOException is printed and
     * otherwise dropped.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

/**
 * A station's list of tracks with its current index and play modes. SKELETON: the playlist model
 * part completes it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public AudioService.PlaybackState playbackState;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public static void ensureInitialized() { throw new UnsupportedOperationException("skeleton"); }

    public static boolean isExpandable(Activity activity, int typesId, int filesId) { throw new UnsupportedOperationException("skeleton"); }

    public int size() { throw new UnsupportedOperationException("skeleton"); }

    public int getCurrentIndex() { throw new UnsupportedOperationException("skeleton"); }

    public void setCurrentIndex(int index) { throw new UnsupportedOperationException("skeleton"); }

    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("skeleton"); }

    public boolean isValidIndex(int index) { throw new UnsupportedOperationException("skeleton"); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("skeleton"); }

    public AudioItem getItem(int index) { throw new UnsupportedOperationException("skeleton"); }

    public String getUri(int index) { throw new UnsupportedOperationException("skeleton"); }

    public int indexOf(AudioItem item) { throw new UnsupportedOperationException("skeleton"); }

    public int indexOfUri(String uri) { throw new UnsupportedOperationException("skeleton"); }

    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("skeleton"); }

    public boolean matches(Playlist other) { throw new UnsupportedOperationException("skeleton"); }

    public void next(AdvanceReason reason) { throw new UnsupportedOperationException("skeleton"); }

    public void previous() { throw new UnsupportedOperationException("skeleton"); }

    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public PlaylistBuilder(String id, String title) { throw new UnsupportedOperationException("skeleton"); }

        public PlaylistBuilder(Activity activity) { throw new UnsupportedOperationException("skeleton"); }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("skeleton"); }

        public PlaylistBuilder fromResources(Activity activity, int filesId, int titlesId, int descriptionsId, int typesId) { throw new UnsupportedOperationException("skeleton"); }

        public Playlist build() { throw new UnsupportedOperationException("skeleton"); }

        public void cancel() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isRunning() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isPending() { throw new UnsupportedOperationException("skeleton"); }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException("skeleton"); }

        public void load(Context context, String name) throws IOException { throw new UnsupportedOperationException("skeleton"); }

        public void save(Context context, String name) throws IOException { throw new UnsupportedOperationException("skeleton"); }

        public Playlist getPlaylist(Context context) { throw new UnsupportedOperationException("skeleton"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("skeleton"); }

        public boolean hasFailed() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isRunning() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isPending() { throw new UnsupportedOperationException("skeleton"); }

        public boolean isLoading() { throw new UnsupportedOperationException("skeleton"); }
    }
}

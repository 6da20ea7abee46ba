package com.mivorio.dev665279.app975260;

/**
 * One track of a playlist. SKELETON: the playlist model part completes it.
 */
public class AudioItem {
    /** The names of the _track_types arrays. */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            throw new UnsupportedOperationException("skeleton");
        }
    }

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public static AudioItem empty() {
        throw new UnsupportedOperationException("skeleton");
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isAsset() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isDownloadable() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isRemote() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isSameAs(AudioItem other) {
        throw new UnsupportedOperationException("skeleton");
    }
}

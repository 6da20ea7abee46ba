package com.mivorio.dev665279.app975260;

/**
 * What a track-info task found: a live stream's SHOUTcast status, or a file's tags.
 * SKELETON: the track-info part completes it.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The one "no stream data" value; compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

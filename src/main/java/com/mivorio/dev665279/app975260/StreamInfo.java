/*
 * Carries a track-info task's result to its callback as plain public fields. The strings start as
 * "" rather than null.
 */
package com.mivorio.dev665279.app975260;

/**
 * What a track-info task found. StreamInfoTask fills the SHOUTcast status fields and the song
 * title; MetadataTask and RemoteInfoTask fill a file's tags (title, artist, album, year), "" for a
 * tag the file does not have.
 */
public class StreamInfo {
    /**
     * One shared instance. Its fields are public and writable, so a write to it changes the value
     * that every caller of empty() gets.
     */
    private static final StreamInfo EMPTY = new StreamInfo();
    public int currentListeners;
    /** The stream status: 1 while the station's source is connected, 0 without one. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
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

    /** The title of the song the station is playing, "" when it names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

/*
 * Holds title, artist, album and year strings, each empty until set.
 */
package com.mivorio.dev665279.app975260;

/**
 * A file's tags.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}

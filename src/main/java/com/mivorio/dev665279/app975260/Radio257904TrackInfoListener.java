/*
 * Fills Radio257904's trackInfo fields for one item from a fetched TrackInfo and opens dialog 2.
 * Title and description always come from the item, artist, album and year from the result when
 * present, and shoutcast is always blank. access$5200 runs before the writes; access$5000 and
 * access$5400 run after them.
 */
package com.mivorio.dev665279.app975260;

final class Radio257904TrackInfoListener implements TrackInfoListener
{
    final Radio257904 radio;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257904TrackInfoListener(Radio257904 radio1, com.mivorio.dev665279.app975260.AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev665279.app975260.TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
        radio.removeDialog(3);
        Radio257904.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings so values from a
        // previously shown item do not remain.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257904.access$5000(radio);
        // The flag is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        // In this path access$5400 runs after the writes and the flag. The fallback runnable calls
        // it before the writes.
        Radio257904.access$5400(radio);
        radio.showDialog(2);
    }
}

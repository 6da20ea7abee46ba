/*
 * Receives the track info looked up for one captured item and writes it into the Radio257913
 * activity's track fields before opening dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257913TrackInfoListener implements TrackInfoListener
{
    Radio257913TrackInfoListener(Radio257913 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    /**
     * Title and description always come from the item. A null trackInfo blanks artist, album and
     * year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio257913.access$5200(radio);
        radio.trackTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Shoutcast is blanked even when trackInfo is not null, since only artist, album and year
        // are read from it.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio257913.access$5000(radio);
        radio.showingTrackInfo = true;
        // Here access$5400 runs after the fields and showingTrackInfo are set.
        // Radio257913ShowTrackInfoRunnable calls it right after access$5200, before any field.
        Radio257913.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio257913 radio;
    final AudioItem item;
}

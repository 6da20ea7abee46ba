/*
 * Fills Radio257909's trackInfo fields for one track from a loaded TrackInfo and opens dialog 2,
 * calling Radio257909's static helpers with the activity. Title and description come from the
 * track, artist, album and year from the result when present, and shoutcast is always blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257909TrackInfoListener
        implements TrackInfoListener
{

    final Radio257909 radio;
    final AudioItem track;

    Radio257909TrackInfoListener(Radio257909 radioMain, AudioItem audioitem)
    {
        radio = radioMain;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Clears dialog 3 and resets the fields before filling them in. Missing track info leaves
        // artist, album and year empty.
        radio.removeDialog(3);
        Radio257909.resetTrackInfo(radio);
        radio.trackInfoTitle = track.title;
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
        radio.trackInfoDescription = track.description;
        // updateTrackInfoViews runs after every field holds this track's values and before the
        // flag is set.
        Radio257909.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Unlike the no-info path, the dialog is prepared after the fields and views are updated.
        Radio257909.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }


}

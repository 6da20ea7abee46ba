/*
 * Applies a track metadata result to Radio257892 for one captured item and swaps dialog 3 for
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * result when it is non-null. access$5200 runs right after the progress dialog is removed,
 * access$5000 once every field is written, and access$5400 just before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257892TrackInfoListener implements TrackInfoListener
{
    Radio257892TrackInfoListener(Radio257892 radio257892, AudioItem audioitem)
    {
        radio = radio257892;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio257892.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no track info the fields are blanked, so values from an earlier lookup are not
        // kept.
        if(trackinfo != null)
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
        // The Shoutcast field is always cleared for this path, even when track info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257892.access$5000(radio);
        // All trackInfo fields are assigned before showDialog(2) is called.
        radio.showingTrackInfo = true;
        Radio257892.access$5400(radio);
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio257892 radio;
}

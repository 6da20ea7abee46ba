/*
 * Fills Radio257908's trackInfo fields for one item from a loaded TrackInfo and opens dialog 2.
 * Title and description come from the item, artist, album and year from the result when present,
 * and shoutcast is always blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257908TrackInfoListener
    implements TrackInfoListener
{

    final Radio257908 owner;
    final AudioItem item;

    Radio257908TrackInfoListener(Radio257908 radio257908, AudioItem audioitem)
    {
        owner = radio257908;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Clears dialog 3 and any pending load before filling the fields.
        owner.removeDialog(3);
        owner.cancelTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, these become empty strings rather than null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        // All fields are set before showDialog, so the dialog reads complete values.
        owner.showingTrackInfo = true;
        // dismissTrackInfoDialog runs last here, after the writes and the flag. The runnable calls
        // it before the writes.
        owner.dismissTrackInfoDialog();
        owner.showDialog(2);
    }
}

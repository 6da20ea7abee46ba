/*
 * Tied to one Radio257886 and AudioItem, it refills the owner's trackInfo fields from a lookup
 * result and then shows dialog 2. The calls run as access$5200, the field assignments,
 * access$5000, showingTrackInfo, access$5400 and showDialog. Radio257886ShowTrackInfoRunnable
 * moves access$5400 ahead of the fields.
 */
package com.mivorio.dev665279.app975260;

final class Radio257886TrackInfoListener implements TrackInfoListener
{
    final Radio257886 owner;
    final AudioItem item;

    Radio257886TrackInfoListener(final Radio257886 RADIO257886, final AudioItem AUDIO_ITEM)
    {
        owner = RADIO257886;
        item = AUDIO_ITEM;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo TRACK_INFO)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);

        Radio257886.access$5200(owner);

        owner.trackInfoTitle = item.title;

        // A null result falls back to empty strings, so no artist, album or year from an earlier
        // track remains. Title and description always come from the item.
        if(TRACK_INFO != null)
        {
            owner.trackInfoArtist = TRACK_INFO.artist;
            owner.trackInfoAlbum = TRACK_INFO.album;
            owner.trackInfoYear = TRACK_INFO.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is blank on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio257886.access$5000(owner);

        // showingTrackInfo is set before access$5400 and the dialog.
        owner.showingTrackInfo = true;

        Radio257886.access$5400(owner);
        owner.showDialog(2);
    }
}

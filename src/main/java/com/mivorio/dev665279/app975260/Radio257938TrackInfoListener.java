/*
 * Receives the track-info result for one AudioItem and copies it into the activity's track fields
 * before refreshing the views and opening dialog 2. The item supplies the title and description,
 * and the result supplies artist, album and year.
 */
package com.mivorio.dev665279.app975260;

final class Radio257938TrackInfoListener implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before showing the track details in dialog 2.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty. Title and
        // description always come from the item.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // This path never has stream-server figures, so the field is cleared and no earlier value
        // carries over into the dialog.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        // Set before refreshTrackInfoViews so the refresh treats the info as shown.
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }

    final Radio257938 radio;
    final AudioItem item;

    Radio257938TrackInfoListener(Radio257938 radio257938, AudioItem audioitem)
    {
        radio = radio257938;
        item = audioitem;
    }
}

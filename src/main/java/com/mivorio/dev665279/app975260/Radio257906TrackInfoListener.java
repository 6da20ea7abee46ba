/*
 * Fills Radio257906's info-prefixed fields for one item from a loaded TrackInfo and opens dialog
 * 2. Title and description come from the item, artist, album and year from the result when there
 * is one, and shoutcast is always blank.
 */
package com.mivorio.dev665279.app975260;

final class Radio257906TrackInfoListener implements TrackInfoListener
{

    final Radio257906 radio;
    final AudioItem item;

    Radio257906TrackInfoListener(Radio257906 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed and every info field is filled before dialog 2 is shown, so it shows
     * values for this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio257906.access$5200(radio);
        radio.infoTitle = item.title;
        if (trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoYear = trackinfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio257906.access$5000(radio);
        radio.showingTrackInfo = true;
        // Here access$5400 runs after the writes and the flag. The runnable calls it before the
        // writes.
        Radio257906.access$5400(radio);
        radio.showDialog(2);
    }
}

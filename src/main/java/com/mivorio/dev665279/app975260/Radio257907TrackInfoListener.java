/*
 * Fills Radio257907's trackInfo fields for one item from a loaded TrackInfo and opens dialog 2.
 * Title and description come from the item, artist, album and genre from the result when present,
 * and shoutcast is always blank. access$5200 runs before the writes; access$5000 and access$5400
 * run after them.
 */
package com.mivorio.dev665279.app975260;

final class Radio257907TrackInfoListener implements TrackInfoListener
{
    final Radio257907 owner;
    final AudioItem item;

    Radio257907TrackInfoListener(Radio257907 paramRadio, AudioItem paramAudioItem)
    {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Radio257907.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and a blank
        // artist, album and genre.
        if (paramTrackInfo != null)
        {
            this.owner.trackInfoArtist = paramTrackInfo.artist;
            this.owner.trackInfoAlbum = paramTrackInfo.album;
            // Genre is copied from TrackInfo.genre.
            this.owner.trackInfoGenre = paramTrackInfo.genre;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio257907.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        // access$5400 runs last here, just before showDialog.
        Radio257907.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}

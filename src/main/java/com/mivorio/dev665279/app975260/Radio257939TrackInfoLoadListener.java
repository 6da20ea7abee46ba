/*
 * TrackInfoCallback that turns one item's fetched tags into the owner's track info fields and
 * opens dialog 2. onError reuses the success path with a null result, so a failed lookup still
 * opens the dialog with only the item's title and description. Every field is written before
 * updateTrackInfoViews, and prepareTrackInfoDialog runs just before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257939TrackInfoLoadListener
    implements TrackInfoCallback
{
    Radio257939TrackInfoLoadListener(final Radio257939 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReady(final StreamInfo result)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fetched track details.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so the previous track's values are not
        // shown.
        if(result != null)
        {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Set to empty on both paths; a tag result never supplies shoutcast text.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }

    @Override
    public final void onError(final String error)
    {
        onInfoReady(null);
    }

    final Radio257939 owner;
    final AudioItem item;
}

package com.mivorio.dev665279.app975260;

final class TrackInfoLoadListener
    implements TrackInfoListener
{
    TrackInfoLoadListener(final Radio257939 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fetched track details.
        this.owner.removeDialog(3);
        Radio257939.access$5200(this.owner);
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
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio257939.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio257939.access$5400(this.owner);
        this.owner.showDialog(2);
    }

    final Radio257939 owner;
    final AudioItem item;
}

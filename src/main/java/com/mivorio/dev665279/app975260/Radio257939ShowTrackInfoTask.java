/*
 * Runnable that fills the owner's track info fields for one item without any lookup and then opens
 * dialog 2. Reset and prepare run before the fields are written, updateTrackInfoViews and the
 * showingTrackInfo flag follow the writes, and showDialog(2) comes last.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows dialog 2 with only title and description, blanking the other fields so the previous
 * track's values do not remain.
 */
final class Radio257939ShowTrackInfoTask
    implements Runnable
{
    Radio257939ShowTrackInfoTask(final Radio257939 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings rather than null for every field the item does not supply.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Radio257939 owner;
    final AudioItem item;
}

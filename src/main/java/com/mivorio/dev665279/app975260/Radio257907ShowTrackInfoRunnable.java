/*
 * Opens dialog 2 for one Radio257907 item without fetched metadata. run removes dialog 3 and calls
 * access$5200 and access$5400. It then writes the trackInfo fields, calls access$5000, sets the
 * flag and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257907ShowTrackInfoRunnable implements Runnable
{
    final Radio257907 owner;
    final AudioItem item;

    Radio257907ShowTrackInfoRunnable(Radio257907 paramRadio, AudioItem paramAudioItem)
    {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Unlike the listener, this
        // calls access$5400 before the fields are filled.
        this.owner.removeDialog(3);
        Radio257907.access$5200(this.owner);
        Radio257907.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        // Radio257907 keeps a genre field where the other radios keep a year, and it is blanked
        // like the rest.
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio257907.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

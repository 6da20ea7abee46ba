/*
 * Opens dialog 2 for one Radio257908 item without fetched metadata. run removes dialog 3 and calls
 * cancelTrackInfoLoad and dismissTrackInfoDialog. It then writes the trackInfo fields, calls
 * updateTrackInfoDisplay, sets showingTrackInfo and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257908ShowTrackInfoRunnable
    implements Runnable
{

    final Radio257908 owner;
    final AudioItem item;

    Radio257908ShowTrackInfoRunnable(Radio257908 radio257908, AudioItem audioitem)
    {
        owner = radio257908;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same display as a null TrackInfo result. Only the title and description come from the
        // item.
        owner.removeDialog(3);
        owner.cancelTrackInfoLoad();
        // Here the old dialog is dismissed before the fields are set.
        owner.dismissTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackInfoDisplay runs only after every field holds this item's values.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

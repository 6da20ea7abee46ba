/*
 * Runnable that swaps dialog 3 for dialog 2 after clearTrackInfo and refreshTrackInfoViews run.
 * Title and description come from the item and the other track fields are blanked.
 * updateTrackInfoViews runs before showingTrackInfo is set and the dialog opens.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows track details from the item alone, with every looked-up field left empty.
 */
final class Radio257938ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Runs before the fields are filled. The new values reach the views only through
        // updateTrackInfoViews below.
        radio.refreshTrackInfoViews();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257938 radio;
    final AudioItem item;

    Radio257938ShowTrackInfoRunnable(Radio257938 radio257938, AudioItem audioitem)
    {
        radio = radio257938;
        item = audioitem;
    }
}

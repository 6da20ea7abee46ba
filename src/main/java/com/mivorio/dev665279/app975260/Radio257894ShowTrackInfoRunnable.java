/*
 * Runnable that opens the track-info dialog for an AudioItem that has no looked-up info. It resets
 * and prepares the outer activity's track-info state, fills in the item's title and description,
 * refreshes the views, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257894ShowTrackInfoRunnable implements Runnable {

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
    	// Dialog 3 is removed before dialog 2 opens.
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before any field is set. Radio257894TrackInfoCallback
        // instead calls it after updateTrackInfoViews.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
    	// This path has no looked-up track info, so artist, album, year and shoutcast are cleared.
    	// Only the item's title and description are shown.
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	outer.updateTrackInfoViews();
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio257894 outer;
    final AudioItem item;

    Radio257894ShowTrackInfoRunnable(Radio257894 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
}

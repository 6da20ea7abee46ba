/*
 * Swaps dialog 3 for dialog 2 on a Radio257877, filling its trackInfo fields from the AudioItem
 * alone and using no TrackInfo. It writes the same outer fields and showingTrackInfo flag that
 * Radio257877TrackInfoListener writes.
 */
package com.mivorio.dev665279.app975260;

/**
 * The fallback that shows dialog 2 with only the item's title and description, while every other
 * field is blank.
 */
final class Radio257877ShowTrackInfoRunnable implements Runnable {

    final Radio257877 outer;

    final AudioItem item;

    Radio257877ShowTrackInfoRunnable(Radio257877 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        outer.removeDialog(3);

        outer.resetTrackInfo();
        // Here the animation starts before the fields are filled, which is the reverse of the
        // order in the TrackInfoListener path.
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // updateTrackInfo is called only once all six fields hold this item's values.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}

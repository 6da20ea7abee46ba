/*
 * Holds a Radio257879 (this$0) and an AudioItem (val$item) and shows dialog 2 with track info
 * taken only from the item. It calls setNetworkActivityVisibility before the fields are set, while
 * Radio257879TrackInfoListener calls it after showingTrackInfo is set.
 */
package com.mivorio.dev665279.app975260;

final class Radio257879ShowTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Radio257879 this$0;

    Radio257879ShowTrackInfoRunnable(Radio257879 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info listener does with null info: title and
        // description from the item, the rest blank. Then dialog 2 replaces dialog 3.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.setNetworkActivityVisibility();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // updateTrackInfo runs once all six fields are assigned.
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

/*
 * Holds one Radio257879 and AudioItem, and on a lookup result clears and refills the radio's
 * trackInfo fields before showing dialog 2. Radio257879ShowTrackInfoRunnable writes the same
 * fields and showingTrackInfo, with the values this listener uses for a null info.
 */
package com.mivorio.dev665279.app975260;

final class Radio257879TrackInfoListener implements TrackInfoListener {
    final AudioItem val$item;
    final Radio257879 this$0;

    Radio257879TrackInfoListener(Radio257879 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Replaces dialog 3 with dialog 2. A null info blanks artist, album and year instead of
        // leaving the earlier values, and the shoutcast field is always cleared.
        this.this$0.removeDialog(3);
        // clearTrackInfo runs before the assignments, so each field then gets its value from the
        // item or from info.
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.setNetworkActivityVisibility();
        this.this$0.showDialog(2);
    }
}

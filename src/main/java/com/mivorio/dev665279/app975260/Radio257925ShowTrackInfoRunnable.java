/*
 * Fills a Radio257925's track fields from one AudioItem alone and opens dialog 2 when run. The
 * activity and the item are fixed at construction. run reads only the item's title and description
 * and writes every other track field as an empty string.
 */
package com.mivorio.dev665279.app975260;

final class Radio257925ShowTrackInfoRunnable implements Runnable {
    final Radio257925 outer;
    final AudioItem item;

    Radio257925ShowTrackInfoRunnable(Radio257925 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a track-info callback with no info: every field but title and description
        // is blanked before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

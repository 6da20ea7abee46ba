/*
 * Opens Radio257927's dialog 2 for one AudioItem without any looked-up data. run removes dialog 3
 * and calls access$5200 and access$5400 before the trackInfo fields are written. It then calls
 * access$5000 and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257927ShowTrackInfoRunnable
implements Runnable {
    final Radio257927 outer;
    final AudioItem item;

    Radio257927ShowTrackInfoRunnable(Radio257927 radio257927, AudioItem audioItem) {
        this.outer = radio257927;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio257927.access$5200(this.outer);
        Radio257927.access$5400(this.outer);
        // This fallback shows only the item's own title and description; every looked-up field is
        // cleared.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio257927.access$5000(this.outer);
        // Raised before showDialog(2), at the same point as in the track info listener.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

/*
 * Holds one Radio257885 and AudioItem, and replaces dialog 3 with dialog 2 showing only the item's
 * title and description. It calls access$5200, access$5400 and access$5000 around the field
 * assignments. It shares the trackInfo fields and showingTrackInfo with
 * Radio257885TrackInfoListener.
 */
package com.mivorio.dev665279.app975260;

final class Radio257885ShowTrackInfoRunnable implements Runnable {
    final Radio257885 radio;
    final AudioItem item;
    
    Radio257885ShowTrackInfoRunnable(final Radio257885 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Same as the listener's null-info case, except access$5400 runs before the fields are set
     * rather than after.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257885.access$5200(this.radio);
        Radio257885.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // access$5000 follows all six assignments.
        Radio257885.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

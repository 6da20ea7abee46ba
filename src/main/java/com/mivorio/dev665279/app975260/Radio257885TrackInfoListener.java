/*
 * Tied to one Radio257885 and AudioItem, it rebuilds the radio's trackInfo fields from a lookup
 * result. Title and description come from the item. Artist, album and year come from trackInfo, or
 * are blank when it is null, and shoutcast is always blank. access$5000, showingTrackInfo and
 * access$5400 follow in that order.
 */
package com.mivorio.dev665279.app975260;

final class Radio257885TrackInfoListener implements TrackInfoListener {
    final Radio257885 radio;
    final AudioItem item;
    
    Radio257885TrackInfoListener(final Radio257885 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Closes dialog 3, then fills in the track fields before calling showDialog(2) so the dialog
     * shows the new values.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // access$5200 runs before the fields are set, as in Radio257885ShowTrackInfoRunnable.
        Radio257885.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio257885.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio257885.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}

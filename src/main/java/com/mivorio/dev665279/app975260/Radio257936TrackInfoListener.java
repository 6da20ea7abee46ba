/*
 * Listener bound to one item that turns a track-info result into dialog 2. The fields are reset,
 * then the item's title and description plus any artist, album and year are written to radio.
 * updateTrackInfoViews pushes them out, and prepareTrackInfoDialog runs before the dialog opens.
 */
package com.mivorio.dev665279.app975260;

final class Radio257936TrackInfoListener implements TrackInfoListener {
    private final AudioItem item;
    private final Radio257936 radio;
    
    Radio257936TrackInfoListener(Radio257936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        radio.removeDialog(3);
        radio.resetTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog so that it sees the info as showing.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

/*
 * Completes a track-info lookup for one AudioItem on the Radio257924 activity. Besides filling the
 * track-info fields and showing dialog 2, it clears audioFileItem, calls showNotification, sets
 * trackInfoShowing and hides the indeterminate title-bar progress, all before the dialog opens.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the radio's track-info fields from fetched metadata, then opens dialog 2.
 */
final class Radio257924TrackInfoCallback implements TrackInfoListener {

    final Radio257924 radio;
    final AudioItem item;

    Radio257924TrackInfoCallback(final Radio257924 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are set before showDialog(2) so the dialog reads them. A null trackInfo blanks
        // artist, album and year instead of keeping earlier values.
        this.radio.removeDialog(3);
        // Cleared as soon as any result arrives, with or without info.
        this.radio.audioFileItem = null;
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
        this.radio.showNotification();
        this.radio.trackInfoShowing = true;
        // Hidden on every result, because this is where the lookup ends.
        this.radio.setProgressBarIndeterminateVisibility(false);
        this.radio.showDialog(2);
    }
}

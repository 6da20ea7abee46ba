/*
 * Receives a track-info lookup result for one AudioItem and rewrites the Radio257878's trackInfo
 * fields before replacing dialog 3 with dialog 2. Radio257878ShowTrackInfoRunnable runs the same
 * steps, except that it calls prepareTrackInfoDialog right after the reset.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2.
 */
final class Radio257878TrackInfoListener implements TrackInfoListener {
    final Radio257878 radio;
    final AudioItem item;

    Radio257878TrackInfoListener(Radio257878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // resetTrackInfo runs before any field is assigned, so the values set below are the ones
        // that remain.
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than showing stale values from
        // an earlier track.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast is blank whether or not trackInfo is null.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are updated before showingTrackInfo is set and the dialog is prepared and
        // shown.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}

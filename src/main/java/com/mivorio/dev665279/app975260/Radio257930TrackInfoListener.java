/*
 * Handles a finished track-info lookup for one AudioItem by closing dialog 3, filling the
 * track-info fields and then showing dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257930TrackInfoListener implements TrackInfoListener {
    private final Radio257930 radio;
    private final AudioItem item;

    Radio257930TrackInfoListener(Radio257930 context, AudioItem item) {
        this.radio = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio257930.clearLoadingState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result is accepted, and then artist, album and year are set to empty strings.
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
        Radio257930.updateTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        // Unlike the AudioItem-only runnable, this calls refreshTrackInfo after the fields and
        // flag are set.
        Radio257930.refreshTrackInfo(this.radio);
        this.radio.showDialog(2);
    }
}

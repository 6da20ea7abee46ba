/*
 * Handles a tag lookup for the captured item: a result and an error both remove dialog 3, rebuild
 * the radio's track info fields and show dialog 2. Artist, album and year come from the result
 * when there is one, while title and description always come from the item.
 */
package com.mivorio.dev665279.app975260;

final class Radio257898TrackInfoCallback implements TrackInfoCallback {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898TrackInfoCallback(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    @Override
    public final void onError(String error) {
        // An error is treated as a null result, so the dialog still opens, with blank artist,
        // album and year.
        onInfoReady(null);
    }
}

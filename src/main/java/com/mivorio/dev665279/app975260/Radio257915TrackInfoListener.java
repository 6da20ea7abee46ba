/*
 * Turns the track info looked up for one captured item into Radio257915's trackInfo fields and
 * opens dialog 2. The calls run: removeDialog(3), dismissTrackInfoProgress, the six field writes,
 * bindTrackInfo, the flag, prepareTrackInfoDialog, then showDialog(2).
 * Radio257915ShowTrackInfoRunnable calls prepareTrackInfoDialog before the fields instead.
 */
package com.mivorio.dev665279.app975260;

final class Radio257915TrackInfoListener implements TrackInfoListener {
    final Radio257915 radio;
    final AudioItem item;

    Radio257915TrackInfoListener(Radio257915 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        // Title comes from the item even when info is present; info is read only for artist, album
        // and year.
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The shoutcast field is always blanked. All fields are assigned before bindTrackInfo so
        // the bind sees them.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.bindTrackInfo();
        // showingTrackInfo is set before the dialog is shown.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}

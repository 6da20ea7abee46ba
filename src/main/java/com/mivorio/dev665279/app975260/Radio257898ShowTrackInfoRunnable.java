/*
 * When run, removes dialog 3 and shows dialog 2 with the radio's track info built from the
 * captured item alone: its title and description, with artist, album, year and shoutcast set to
 * empty strings.
 */
package com.mivorio.dev665279.app975260;

final class Radio257898ShowTrackInfoRunnable implements Runnable {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898ShowTrackInfoRunnable(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set, whereas
        // Radio257898TrackInfoCallback calls it after updateTrackInfoViews.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

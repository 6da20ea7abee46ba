package com.mivorio.dev665279.app975260;

final class Radio257898$16 implements TrackInfoListener {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898$16(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio257898.access$5200(radio);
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
        Radio257898.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio257898.access$5400(radio);
        radio.showDialog(2);
    }
}

package com.mivorio.dev665279.app975260;

final class Radio257898$17 implements Runnable {
    final Radio257898 radio;
    final AudioItem item;
    Radio257898$17(Radio257898 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio257898.access$5200(this.radio);
        Radio257898.access$5400(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio257898.access$5000(this.radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

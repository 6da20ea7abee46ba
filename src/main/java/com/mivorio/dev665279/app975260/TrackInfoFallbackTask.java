/*
 * Runnable that shows the track info dialog in place of the loading dialog, using only the
 * AudioItem's title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev665279.app975260;

final class TrackInfoFallbackTask implements Runnable {

    final Radio257884 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio257884 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void run() {
        // 3: loading dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}

/*
 * Listener bound to one item that turns a track-info result into dialog 2. clearTrackInfo runs,
 * then the item's title and description plus any artist, album and year fill radio's fields.
 * refreshTrackInfoViews shows them, then the menu is updated and dialog 2 opens.
 */
package com.mivorio.dev665279.app975260;

final class Radio257937TrackInfoListener implements TrackInfoListener {
    final Radio257937 radio;

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info is filled in and dialog 2 is shown.
        radio.removeDialog(3);
        Radio257937.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year are set to empty strings, so earlier
        // values do not linger.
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
        radio.trackInfoDescription = item.description;
        Radio257937.refreshTrackInfoViews(radio);
        // Set before the menu update, so the menu reflects that track info is showing.
        radio.showingTrackInfo = true;
        Radio257937.updateTrackInfoMenu(radio);
        radio.showDialog(2);
    }

    Radio257937TrackInfoListener(Radio257937 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    final AudioItem item;
}

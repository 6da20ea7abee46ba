/*
 * Handles the TrackInfoListener result for one item in Radio257949 and opens its track info
 * dialog. Title and description always come from the item, and artist, album and year come from
 * trackInfo when it is present. Listeners are notified after showingTrackInfo is set, whereas
 * Radio257949ShowTrackInfoRunnable notifies them right after the reset, before any field is
 * filled.
 */
package com.mivorio.dev665279.app975260;

/**
 * A listener that fills in the track info fields from the received track info and shows them.
 */
final class Radio257949TrackInfoListener implements TrackInfoListener {

    final Radio257949 radio;
    final AudioItem item;

    Radio257949TrackInfoListener(Radio257949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are rebuilt, and dialog 2 is shown last, after the
        // views are refreshed.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog, with empty strings rather than nulls in
            // these fields.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, since this listener never fills the Shoutcast field.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }
}

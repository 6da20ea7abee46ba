/*
 * Turns a TrackInfo result for one AudioItem into the Radio257883's fields, with static helpers
 * around the work. destroyResumeTimer runs first, enableBitmapDisplay after the fields, then
 * enableTrackUpdateTimer once showingTrackInfo is true. Radio257883ShowTrackInfoRunnable writes
 * the null-case values but calls enableTrackUpdateTimer before the fields.
 */
package com.mivorio.dev665279.app975260;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackInfo leaves
 * artist, album and year empty.
 */
final class Radio257883TrackInfoListener implements TrackInfoListener {
    final Radio257883 radio;
    final AudioItem item;

    Radio257883TrackInfoListener(final Radio257883 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio257883.destroyResumeTimer(radio);

        // Title and description always come from the item, whatever trackInfo holds.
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
        // Shoutcast is cleared on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257883.enableBitmapDisplay(radio);
        radio.showingTrackInfo = true;
        Radio257883.enableTrackUpdateTimer(radio);
        radio.showDialog(2);
    }
}

/*
 * Closes dialog 3, calls the static destroyResumeTimer and enableTrackUpdateTimer helpers, sets
 * the trackInfo fields, calls enableBitmapDisplay and shows dialog 2. Radio257883TrackInfoListener
 * runs the same helpers but calls enableTrackUpdateTimer only after showingTrackInfo is set.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fallback that shows dialog 2 using only the item's title and description, with every other track
 * field left empty.
 */
final class Radio257883ShowTrackInfoRunnable implements Runnable {
    final Radio257883 radio;
    final AudioItem item;

    Radio257883ShowTrackInfoRunnable(final Radio257883 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio257883.destroyResumeTimer(radio);
        Radio257883.enableTrackUpdateTimer(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257883.enableBitmapDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

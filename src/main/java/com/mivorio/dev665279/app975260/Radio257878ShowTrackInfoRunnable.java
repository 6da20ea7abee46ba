/*
 * Swaps dialog 3 for dialog 2 on a Radio257878, filling the shared trackInfo fields from the
 * AudioItem without any TrackInfo. It follows the reset, fill, update, flag and show sequence of
 * Radio257878TrackInfoListener, and differs only in when prepareTrackInfoDialog runs.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows track info for the item using only its own title and description, with every looked-up
 * field left empty.
 */
final class Radio257878ShowTrackInfoRunnable implements Runnable {
    final Radio257878 radio;
    final AudioItem item;

    Radio257878ShowTrackInfoRunnable(Radio257878 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Unlike the listener variant, the dialog is prepared before the fields are filled.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after all six fields hold this item's values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

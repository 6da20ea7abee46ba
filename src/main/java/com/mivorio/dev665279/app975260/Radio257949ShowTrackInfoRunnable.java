/*
 * Rebuilds Radio257949's track info dialog from an AudioItem alone: it closes progress dialog 3,
 * resets the fields, notifies listeners, fills title and description from the item, refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows the track info of the current item with only its title and description,
 * leaving the other fields empty.
 */
final class Radio257949ShowTrackInfoRunnable implements Runnable {

    final Radio257949 radio;
    final AudioItem item;

    Radio257949ShowTrackInfoRunnable(Radio257949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Listeners are notified right after the reset, before the title and description below are
        // set.
        radio.notifyTrackInfoChanged();
        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item; the rest stay empty strings.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // The flag is raised after the views are refreshed and just before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

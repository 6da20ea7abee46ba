/*
 * Replaces dialog 3 on Radio257924 with track info dialog 2 for an AudioItem, filling only title
 * and description and showing the notification before the dialog.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio257924 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio257924 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.audioFileItem = null;
        this.radio.setProgressBarIndeterminateVisibility(false);
        this.radio.trackInfoTitle = this.item.title;
        // These are blanked so values from an earlier track do not show up in the dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showNotification();
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}

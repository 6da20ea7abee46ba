/*
 * Runnable that swaps dialog 3 for dialog 2 using only the captured item's title and description.
 * clearTrackInfo and updateTrackInfoMenu run first, then refreshTrackInfoViews runs once the six
 * fields hold the new values.
 */
package com.mivorio.dev665279.app975260;

final class Radio257937ShowTrackInfoRunnable implements Runnable {
    final Radio257937 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // This path has no track info, so only the item's title and description are shown. The
        // other fields are blanked to hide values from a previous track.
        Radio257937.clearTrackInfo(radio);
        Radio257937.updateTrackInfoMenu(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257937.refreshTrackInfoViews(radio);
        // Unlike the listener path, updateTrackInfoMenu here runs before showingTrackInfo is set
        // to true.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio257937ShowTrackInfoRunnable(Radio257937 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    final AudioItem item;
}

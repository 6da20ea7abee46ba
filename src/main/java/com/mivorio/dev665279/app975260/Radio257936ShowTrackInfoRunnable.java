/*
 * Runnable that swaps dialog 3 for dialog 2 using only the captured item. After
 * resetTrackInfoDisplay and prepareTrackInfoDialog run, title and description are copied from the
 * item, the other track-info fields are blanked, and updateTrackInfoViews pushes them out.
 */
package com.mivorio.dev665279.app975260;

final class Radio257936ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Radio257936 radio;
    
    Radio257936ShowTrackInfoRunnable(Radio257936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info, but prepareTrackInfoDialog runs here before the fields
        // are filled in.
        radio.removeDialog(3);
        radio.resetTrackInfoDisplay();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

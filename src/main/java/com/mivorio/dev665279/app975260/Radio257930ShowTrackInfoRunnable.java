/*
 * Fills the Radio257930 track-info fields from the AudioItem's title and description only, blanks
 * artist, album, year and Shoutcast text, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257930ShowTrackInfoRunnable implements Runnable {
    private final Radio257930 radio;
    private final AudioItem item;

    Radio257930ShowTrackInfoRunnable(Radio257930 context, AudioItem item) {
        this.radio = context;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257930.clearLoadingState(this.radio);
        Radio257930.refreshTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // No metadata lookup feeds this path, so these fields are cleared rather than keeping an
        // earlier track's values.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio257930.updateTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

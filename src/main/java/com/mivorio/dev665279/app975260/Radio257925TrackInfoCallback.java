/*
 * Turns a track-info lookup result for one AudioItem into the contents of Radio257925's dialog 2.
 * onInfoReady writes the activity's track fields, refreshes its views and opens the dialog.
 * onError reuses it with null info, so a failed lookup still shows the item's own title and
 * description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257925TrackInfoCallback implements TrackInfoCallback {
    final Radio257925 outer;
    final AudioItem item;

    Radio257925TrackInfoCallback(Radio257925 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo info) {
        // Fills the track fields from the item and the fetched info. With no info, artist, album
        // and year are blanked so values from an earlier track do not show. Dialog 3 closes before
        // dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackTitle = this.item.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    @Override
    public final void onError(String error) {
        // The error text is dropped; only the null-info display follows.
        onInfoReady(null);
    }
}

/*
 * Fills Radio257887's track-info fields from a TrackInfo result for one AudioItem, marks track
 * info as showing and swaps dialog 3 for dialog 2. The title and description always come from the
 * item, and artist, album and year come from the result.
 */
package com.mivorio.dev665279.app975260;

final class Radio257887_TrackInfoListener implements TrackInfoListener {
    final Radio257887 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio257887.access$5200(this$0);
        this$0.trackInfoTitle = item.title;

        // With a null result, artist, album and year are blanked, so the dialog still opens with
        // the item's title and description.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio257887.access$5000(this$0);
        this$0.showingTrackInfo = true;
        // Runs after the fields and showingTrackInfo are set, unlike in the reset runnable, where
        // access$5400 runs before them.
        Radio257887.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio257887_TrackInfoListener(Radio257887 radio, AudioItem audioitem) {
        this$0 = radio;
        item = audioitem;
    }
}

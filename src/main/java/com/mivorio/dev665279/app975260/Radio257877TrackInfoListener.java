/*
 * Turns a TrackInfo lookup result for one AudioItem into the outer's track-info fields. Title and
 * description always come from the item, artist, album and year come from the result, and
 * shoutcast is always blank.
 */
package com.mivorio.dev665279.app975260;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives. All fields are filled before the dialog
 * is shown so that it opens with the new values.
 */
final class Radio257877TrackInfoListener implements TrackInfoListener {

    final Radio257877 outer;

    final AudioItem item;

    Radio257877TrackInfoListener(Radio257877 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The reset comes first, so fields not set below do not keep values from an earlier track.
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null result gives empty strings for the three looked-up fields. For example, a failed
        // lookup shows the item title with blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfo();
        // showingTrackInfo is set only after updateTrackInfo, and the refresh animation starts
        // after both.
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();

        outer.showDialog(2);
    }
}

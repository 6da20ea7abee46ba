/*
 * Turns one track-info result for a captured item into the owner's trackInfo fields and opens
 * dialog 2. Success and error share one path: onError drops its message and calls
 * onInfoReady(null). A failure therefore still shows the dialog with the item's title and
 * description and blank artist, album and year.
 */
package com.mivorio.dev665279.app975260;

final class Radio257912TrackInfoCallback implements TrackInfoCallback {
    final Radio257912 owner;
    final AudioItem item;

    Radio257912TrackInfoCallback(Radio257912 radio257912, AudioItem item) {
        owner = radio257912;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves artist, album and
        // year empty rather than null.
        owner.removeDialog(3);
        Radio257912.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every result; only the title and description come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio257912.refreshTrackInfo(owner);
        // Set before showDialog(2), so the dialog sees the track info as shown.
        owner.showingTrackInfo = true;
        // Here hideTrackInfoProgress runs after refreshTrackInfo and the flag.
        // Radio257912ShowTrackInfoRunnable calls it before any field is written.
        Radio257912.hideTrackInfoProgress(owner);
        owner.showDialog(2);
    }

    @Override
    public final void onError(String error) {
        onInfoReady(null);
    }
}

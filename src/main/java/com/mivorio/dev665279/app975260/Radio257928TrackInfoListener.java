/*
 * Converts one track-info lookup result for an AudioItem into Radio257928's dialog 2. Title and
 * description come from the item. Artist, album and year come from the result, or are empty
 * strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev665279.app975260;

final class Radio257928TrackInfoListener implements TrackInfoListener {
    final Radio257928 owner;
    final AudioItem item;

    Radio257928TrackInfoListener(Radio257928 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the loading dialog stopped before dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.stopLoadingDialog();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Runs after all fields are set and before the dialog is shown.
        owner.cleanUpTrackInfo();
        owner.showingTrackInfo = true;
        // Here resetTrackInfoRequest runs after the fields are filled; the show-track-info
        // runnable calls it before filling them.
        owner.resetTrackInfoRequest();
        owner.showDialog(2);
    }
}

package com.mivorio.dev665279.app975260;

final class Radio257912TrackInfoCallback implements TrackInfoCallback {
    final Radio257912 this$0;
    final AudioItem val$item;

    Radio257912TrackInfoCallback(Radio257912 radio257912, AudioItem item) {
        this$0 = radio257912;
        val$item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves artist, album and
        // year empty rather than null.
        this$0.removeDialog(3);
        Radio257912.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every result; only the title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio257912.refreshTrackInfo(this$0);
        // Set before showDialog(2), so the dialog sees the track info as shown.
        this$0.showingTrackInfo = true;
        Radio257912.hideTrackInfoProgress(this$0);
        this$0.showDialog(2);
    }

    @Override
    public final void onError(String error) {
        onInfoReady(null);
    }
}

package com.mivorio.dev665279.app975260;

final class Radio257912ShowTrackInfoRunnable implements Runnable {
    final Radio257912 this$0;
    final AudioItem val$item;

    Radio257912ShowTrackInfoRunnable(Radio257912 radio257912, AudioItem item) {
        this$0 = radio257912;
        val$item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as a track-info result with no metadata: artist, album, year and
        // shoutcast are empty. Only title and description come from the item.
        this$0.removeDialog(3);
        Radio257912.clearTrackInfo(this$0);
        Radio257912.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio257912.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

/*
 * Listener that turns a finished TrackInfo lookup for one AudioItem into the track info dialog. It
 * closes the progress, fills the activity's trackInfo fields from the item and, when present, from
 * the tag data, refreshes the views, then calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257888TrackInfoListener implements TrackInfoListener {
    final Radio257888 this$0;
    final AudioItem val$item;

    Radio257888TrackInfoListener(Radio257888 radio257888, AudioItem audioitem) {
        this$0 = radio257888;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the progress is dismissed before dialog 2 is shown below.
        this$0.removeDialog(3);
        Radio257888.dismissTrackInfoProgress(this$0);
        // The title always comes from the item, never from the tag data.
        this$0.trackInfoTitle = val$item.title;
        // Without track info the artist, album and year are reset to empty, so values from an
        // earlier item are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is emptied on every call, whatever the tag data holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All trackInfo fields are set above because refreshTrackInfoViews reads them.
        Radio257888.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio257888.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}

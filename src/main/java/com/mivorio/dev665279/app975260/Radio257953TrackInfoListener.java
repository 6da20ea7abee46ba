/*
 * Turns a track info result for one Radio257953 item into the fields that dialog 2 shows. The
 * activity's resetTrackInfo runs before any field is written and updateTrackInfoViews after all of
 * them. prepareTrackInfoDialog runs just before showDialog(2). Radio257953ShowTrackInfoRunnable
 * follows the same steps without a result, but calls prepareTrackInfoDialog right after the reset.
 */
package com.mivorio.dev665279.app975260;

final class Radio257953TrackInfoListener implements TrackInfoListener {
    final Radio257953 this$0;
    final AudioItem val$item;
    
    Radio257953TrackInfoListener(final Radio257953 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is prepared and shown.
        this.this$0.removeDialog(3);
        Radio257953.resetTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // With a null trackInfo, artist, album and year are blanked. Title and description always
        // come from the item, and trackShoutcast is always blank.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Runs after every field is assigned, so the views receive the new values.
        Radio257953.updateTrackInfoViews(this.this$0);
        // This flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Radio257953.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}

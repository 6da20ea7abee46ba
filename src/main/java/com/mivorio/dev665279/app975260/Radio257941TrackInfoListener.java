/*
 * TrackInfoListener that copies one item's looked-up tags into Radio257941's track fields and
 * opens dialog 2. The owner's helpers bracket the writes: access$5200 first, access$5000 once the
 * fields are set, and access$5400 just before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257941TrackInfoListener implements TrackInfoListener {
  final Radio257941 this$0;
  final AudioItem val$item;
  
  Radio257941TrackInfoListener(Radio257941 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is replaced by dialog 2 once the fields are filled. A null trackInfo blanks artist,
    // album and year, and trackShoutcast is always cleared.
    this.this$0.removeDialog(3);
    Radio257941.access$5200(this.this$0);
    // The title comes from the item whatever the lookup returned.
    this.this$0.trackTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Radio257941.access$5000(this.this$0);
    // Raised before access$5400 and showDialog(2) run.
    this.this$0.showingTrackInfo = true;
    Radio257941.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}

/*
 * Runnable that opens dialog 2 for one item without any lookup, writing the owner's track fields
 * directly.
 */
package com.mivorio.dev665279.app975260;

final class Radio257941ShowTrackInfoRunnable implements Runnable {
  final Radio257941 this$0;
  final AudioItem val$item;
  
  Radio257941ShowTrackInfoRunnable(Radio257941 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Same display as Radio257941TrackInfoListener but with no lookup result: artist, album, year and
    // trackShoutcast are always blank. Title and description come from the item.
    this.this$0.removeDialog(3);
    // The owner's helpers run in this order: access$5200 and access$5400 before the fields are
    // written, access$5000 after them. Radio257941TrackInfoListener calls access$5400 after the
    // writes instead.
    Radio257941.access$5200(this.this$0);
    Radio257941.access$5400(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Radio257941.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

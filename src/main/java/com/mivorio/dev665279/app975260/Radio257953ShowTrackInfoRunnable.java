/*
 * Shows dialog 2 for an item on a Radio257953 when no track info is available. It closes dialog 3
 * and calls the activity's static resetTrackInfo and prepareTrackInfoDialog helpers. It then fills
 * the track fields from the item with the others blank, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257953ShowTrackInfoRunnable implements Runnable {
    final Radio257953 this$0;
    final AudioItem val$item;
    
    Radio257953ShowTrackInfoRunnable(final Radio257953 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio257953.resetTrackInfo(this.this$0);
        Radio257953.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio257953.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

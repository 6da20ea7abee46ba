/*
 * Fallback runnable, posted when an asset cannot be opened for its metadata, that shows dialog 2
 * for one AudioItem with only its title and description. It removes dialog 3, calls
 * dismissTrackInfoProgress and prepareTrackInfoDialog, assigns every trackInfo field, refreshes
 * the views once, and only then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257888ShowTrackInfoRunnable implements Runnable {
    final Radio257888 this$0;
    final AudioItem val$item;

    /**
     * The item's title and description are read when run executes, not here.
     */
    Radio257888ShowTrackInfoRunnable(Radio257888 radio257888, AudioItem audioitem) {
        this$0 = radio257888;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's title and description. The other fields are emptied
        // so that no values from an earlier item remain.
        this$0.removeDialog(3);
        Radio257888.dismissTrackInfoProgress(this$0);
        Radio257888.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The views are refreshed after every field has been assigned.
        Radio257888.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

/*
 * Posted to show track info for an item that has no stream metadata: it closes dialog 3, resets
 * the owner's track fields, fills in only the title and description from the item, and opens
 * dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    ShowEmptyTrackInfoRunnable(Radio257943 radio257943, AudioItem audioItem) {
        owner = radio257943;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio257943 owner;
    final AudioItem item;
}

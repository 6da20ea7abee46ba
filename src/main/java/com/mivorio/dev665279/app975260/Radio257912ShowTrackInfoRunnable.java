/*
 * Opens dialog 2 for one captured item with no looked-up metadata. It removes dialog 3, calls
 * clearTrackInfo and hideTrackInfoProgress on the owner, and writes the owner's trackInfo fields.
 * It then calls refreshTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257912ShowTrackInfoRunnable implements Runnable {
    final Radio257912 owner;
    final AudioItem item;

    Radio257912ShowTrackInfoRunnable(Radio257912 radio257912, AudioItem item) {
        owner = radio257912;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as a track-info result with no metadata: artist, album, year and
        // shoutcast are empty. Only title and description come from the item.
        owner.removeDialog(3);
        Radio257912.clearTrackInfo(owner);
        Radio257912.hideTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // refreshTrackInfo is called only after every field is written, so by then the fields hold
        // this item's values.
        Radio257912.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Shows Radio257928's dialog 2 for one AudioItem using only its title and description. run removes
 * dialog 3, stops the loading dialog and resets the request before writing every track field. It
 * then calls cleanUpTrackInfo and raises showingTrackInfo ahead of showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257928ShowTrackInfoRunnable implements Runnable {
    final Radio257928 owner;
    final AudioItem item;

    Radio257928ShowTrackInfoRunnable(Radio257928 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same result as a null TrackInfo, except that the request is reset before the
        // fields are filled.
        owner.removeDialog(3);
        owner.stopLoadingDialog();
        owner.resetTrackInfoRequest();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.cleanUpTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

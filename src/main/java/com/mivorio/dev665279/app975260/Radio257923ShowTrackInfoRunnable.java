/*
 * Shows the Radio257923 activity's track info for one AudioItem using only the item's title and
 * description. It removes dialog 3, calls access$5200 and access$5400 on the activity, writes the
 * fields, calls access$5000, sets showingTrackInfo and shows dialog 2.
 * Radio257923TrackInfoListener calls access$5400 after showingTrackInfo is set rather than before
 * the fields, so the two paths do not run in identical order.
 */
package com.mivorio.dev665279.app975260;

final class Radio257923ShowTrackInfoRunnable implements Runnable {
    final com.mivorio.dev665279.app975260.Radio257923 outer;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257923ShowTrackInfoRunnable(com.mivorio.dev665279.app975260.Radio257923 radio, com.mivorio.dev665279.app975260.AudioItem audioItem) {
        super();
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a lookup that returned no info: only the title and description are filled
        // in.
        this.outer.removeDialog(3);
        com.mivorio.dev665279.app975260.Radio257923.access$5200(this.outer);
        com.mivorio.dev665279.app975260.Radio257923.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Cleared so no values from an earlier track remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        com.mivorio.dev665279.app975260.Radio257923.access$5000(this.outer);
        // Set before showDialog(2) so the dialog is built in track-info mode.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

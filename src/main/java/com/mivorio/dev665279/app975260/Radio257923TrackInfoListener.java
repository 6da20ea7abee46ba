/*
 * Applies a finished track-info lookup for one AudioItem to the Radio257923 activity and shows
 * dialog 2. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are blanked when it is null. Around the field writes it calls access$5200 before
 * them, access$5000 after them, and access$5400 once showingTrackInfo is set, just before the
 * dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257923TrackInfoListener implements TrackInfoListener {
    final com.mivorio.dev665279.app975260.Radio257923 outer;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257923TrackInfoListener(com.mivorio.dev665279.app975260.Radio257923 radio, com.mivorio.dev665279.app975260.AudioItem audioItem) {
        super();
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The pending dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        // Called before any field is written, as in Radio257923ShowTrackInfoRunnable.
        com.mivorio.dev665279.app975260.Radio257923.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.outer.trackInfoArtist = trackinfo.artist;
            this.outer.trackInfoAlbum = trackinfo.album;
            this.outer.trackInfoYear = trackinfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, since this lookup does not provide it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        com.mivorio.dev665279.app975260.Radio257923.access$5000(this.outer);
        // Set before showDialog(2) so the dialog is built in track-info mode.
        this.outer.showingTrackInfo = true;
        com.mivorio.dev665279.app975260.Radio257923.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}

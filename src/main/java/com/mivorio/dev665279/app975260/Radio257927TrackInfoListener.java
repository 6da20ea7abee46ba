/*
 * Turns one track-info lookup result for an AudioItem into Radio257927's dialog 2. Title and
 * description always come from the item, and artist, album and year come from the result when
 * there is one. The shoutcast field is always cleared before access$5000 runs.
 */
package com.mivorio.dev665279.app975260;

final class Radio257927TrackInfoListener
implements TrackInfoListener {
    final Radio257927 outer;
    final AudioItem item;

    Radio257927TrackInfoListener(Radio257927 radio257927, AudioItem audioItem) {
        this.outer = radio257927;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown from the fields filled below.
        this.outer.removeDialog(3);
        Radio257927.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving the previous track's
        // values in place.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio257927.access$5000(this.outer);
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        this.outer.showingTrackInfo = true;
        Radio257927.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}

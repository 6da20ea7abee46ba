/*
 * Takes the track info result for one Radio257952 item and shows it in dialog 2. It closes
 * progress dialog 3 and copies artist, album and year from the result when there is one. Title and
 * description come from the captured item, and the shoutcast text and image are reset. It then
 * stops the animation and shows dialog 2 last.
 */
package com.mivorio.dev665279.app975260;

final class Radio257952TrackInfoListener implements TrackInfoListener {
    final Radio257952 this$0;
    final AudioItem val$item;
    Radio257952TrackInfoListener(Radio257952 radio257952, AudioItem audioitem) {
        this$0 = radio257952;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
            // Removing dialog 3 and clearing trackInfoProgressDialog go together.
            this$0.removeDialog(3);
            this$0.trackInfoProgressDialog = null;
            this$0.trackInfoTitle = val$item.title;
            // With no track info, artist, album and year are blanked so dialog 2 shows only the
            // item's title and description.
            if (trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // Cleared so values from a previously shown stream do not carry over.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // Always cleared on this path, and no new image is set, so dialog 2 shows none for
            // this item.
            this$0.trackInfoImage = null;
            this$0.showingTrackInfo = true;
            this$0.stopTrackInfoAnimation();
            // Shown last so the dialog reads the fields just set.
            this$0.showDialog(2);
    }
}

/*
 * Shows dialog 2 for one item on a Radio257952 when no track info is available, filling the
 * activity's track info fields from the captured item alone. Every field and showingTrackInfo must
 * be set before showDialog(2), because the dialog is built from them.
 */
package com.mivorio.dev665279.app975260;

final class Radio257952ShowTrackInfoRunnable implements Runnable {
    final Radio257952 this$0;
    final AudioItem val$item;

    Radio257952ShowTrackInfoRunnable(Radio257952 radio257952, AudioItem audioitem) {
        this$0 = radio257952;
        val$item = audioitem;
    }

    @Override
    public final void run() {
               // Same dialog handling as the track info listener, for the case with no track info
               // at all.
               this$0.removeDialog(3);
               this$0.trackInfoProgressDialog = null;
               this$0.stopTrackInfoAnimation();
                this$0.trackInfoTitle = val$item.title;
                // Every detail is blanked, leaving only the item's own title and description.
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                // The image is always cleared on this path, and no new one is set.
                this$0.trackInfoImage = null;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
    }
}

/*
 * Resets Radio257887's track-info fields to the item's own title and description, blanks the other
 * fields, and then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev665279.app975260;

final class Radio257887_ResetTrackInfoRunnable implements Runnable {
    final Radio257887 this$0;
    final AudioItem item;

    @Override
    public final void run() {
         this$0.removeDialog(3);
         // Both helpers run before the fields are rewritten, whereas the TrackInfo listener calls
         // access$5400 only after its fields are set.
         Radio257887.access$5200(this$0);
         Radio257887.access$5400(this$0);
         this$0.trackInfoTitle = item.title;
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
         this$0.trackInfoShoutcast = "";
         this$0.trackInfoDescription = item.description;
         Radio257887.access$5000(this$0);
         this$0.showingTrackInfo = true;
         this$0.showDialog(2);
    }

    Radio257887_ResetTrackInfoRunnable(Radio257887 radio, AudioItem audioitem) {
        this$0 = radio;
        item = audioitem;
    }
}

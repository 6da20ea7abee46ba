/*
 * Fallback that opens dialog 2 on the Radio257916 in this$0 for the item in val$item. It removes
 * dialog 3 and calls access$5200 and access$5400. It fills title and description from val$item,
 * leaves four fields empty, calls access$5000, and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257916ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem val$item;
    final Radio257916 this$0;

    Radio257916ShowTrackInfoRunnable(Radio257916 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio257916.access$5200(this$0);
        Radio257916.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio257916.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

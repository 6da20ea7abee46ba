/*
 * Applies track info looked up for the item in val$item to the Radio257916 in this$0. The calls
 * run: access$5200, all six field writes, access$5000, showingTrackInfo, access$5400, and last
 * showDialog(2). Radio257916ShowTrackInfoRunnable instead calls access$5400 before any field is
 * written.
 */
package com.mivorio.dev665279.app975260;

final class Radio257916TrackInfoListener implements TrackInfoListener
{
    final AudioItem val$item;
    final Radio257916 this$0;

    Radio257916TrackInfoListener(Radio257916 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    /**
     * Fills the track info fields for the captured item and shows dialog 2 after removing dialog
     * 3. A null trackinfo blanks artist, album and year so that values from an earlier track do
     * not appear.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio257916.access$5200(this$0);
        // Title and description come from val$item even when trackinfo is present; trackinfo
        // supplies only artist, album and year.
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio257916.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio257916.access$5400(this$0);
        this$0.showDialog(2);
    }
}

/*
 * Opens dialog 2 for one Radio257904 item when no metadata is used. run writes the activity's
 * trackInfo fields directly and calls access$5200, access$5400 and access$5000 around those
 * writes.
 */
package com.mivorio.dev665279.app975260;

final class Radio257904ShowTrackInfoRunnable implements Runnable
{
    final Radio257904 radio;
    final com.mivorio.dev665279.app975260.AudioItem item;

    Radio257904ShowTrackInfoRunnable(Radio257904 radio1, com.mivorio.dev665279.app975260.AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This fallback shows only the item's title and description in dialog 2. Artist, album,
        // year and shoutcast are cleared first.
        radio.removeDialog(3);
        // access$5200 and access$5400 both run before any field is written. access$5000 follows
        // the last write.
        Radio257904.access$5200(radio);
        Radio257904.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257904.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

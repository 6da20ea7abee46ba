/*
 * Runnable that opens dialog 2 for one Radio257942 item without any lookup. catchTrackinfo and
 * lockWifi run before the fields are written, populateTrackInfoCover once they are set, then
 * showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257942ShowTrackInfoRunnable
  implements Runnable
{

    final Radio257942 radio;
    final AudioItem item;

    Radio257942ShowTrackInfoRunnable(Radio257942 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.catchTrackinfo();
        radio.lockWifi();
        // Artist, album, year and shoutcast are always cleared here, so the dialog shows only the
        // item's title and description.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        // The description, like the title, always comes from the item.
        radio.trackInfoDescription = item.description;
        radio.populateTrackInfoCover();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

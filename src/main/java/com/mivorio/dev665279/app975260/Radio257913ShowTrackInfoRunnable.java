/*
 * Opens dialog 2 on Radio257913 for one item with no looked-up metadata. The run calls access$5200
 * and access$5400, then takes only title and description from the item and sets the other track
 * fields empty. It calls access$5000 and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257913ShowTrackInfoRunnable
    implements Runnable
{

    Radio257913ShowTrackInfoRunnable(Radio257913 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257913.access$5200(radio);
        Radio257913.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio257913.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257913 radio;
    final AudioItem item;
}

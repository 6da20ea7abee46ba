/*
 * Opens dialog 2 for one Radio257906 item without fetched metadata. run writes the info-prefixed
 * fields, taking title and description from the item and leaving blanks elsewhere.
 */
package com.mivorio.dev665279.app975260;

final class Radio257906ShowTrackInfoRunnable
    implements Runnable
{

    final Radio257906 radio;
    final AudioItem item;

    Radio257906ShowTrackInfoRunnable(Radio257906 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257906.access$5200(radio);
        Radio257906.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // access$5000 runs after every field is written and before showingTrackInfo is set.
        Radio257906.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

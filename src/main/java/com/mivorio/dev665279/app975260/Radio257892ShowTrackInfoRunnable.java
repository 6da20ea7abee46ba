/*
 * Runnable for Radio257892's no-lookup path: it removes the progress dialog (3), fills the
 * activity's track fields from the captured item's title and description, and shows dialog 2. The
 * activity's helpers are reached through the static access$5200, access$5400 and access$5000; the
 * first two run before the fields are written and access$5000 runs after.
 */
package com.mivorio.dev665279.app975260;

final class Radio257892ShowTrackInfoRunnable
    implements Runnable
{
    Radio257892ShowTrackInfoRunnable(Radio257892 radio257892, AudioItem audioitem)
    {
        radio = radio257892;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is fetched: only the item's own title and description are shown.
        radio.removeDialog(3);
        Radio257892.access$5200(radio);
        Radio257892.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Blanked so values from an earlier lookup are not kept.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257892.access$5000(radio);
        // Set before showDialog(2), so code reading the flag during the dialog's preparation sees
        // it true.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio257892 radio;
}

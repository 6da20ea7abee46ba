/*
 * Holds one Radio257886 and AudioItem, closes dialog 3 and opens dialog 2 with only the item's
 * title and description. It calls access$5400 before the fields, whereas
 * Radio257886TrackInfoListener calls it after showingTrackInfo is set. Both call access$5200 first
 * and access$5000 after the fields.
 */
package com.mivorio.dev665279.app975260;

final class Radio257886ShowTrackInfoRunnable implements Runnable
{
    final Radio257886 owner;
    final AudioItem item;

    Radio257886ShowTrackInfoRunnable(final Radio257886 RADIO257886, final AudioItem AUDIO_ITEM)
    {
        owner = RADIO257886;
        item = AUDIO_ITEM;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Radio257886.access$5200(owner);

        Radio257886.access$5400(owner);

        // Fills the same fields as the info-loaded path, but artist, album and year are always
        // empty here.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio257886.access$5000(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

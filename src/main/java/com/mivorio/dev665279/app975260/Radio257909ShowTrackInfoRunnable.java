/*
 * Opens dialog 2 for one Radio257909 track without fetched metadata. run removes dialog 3 and
 * calls the static resetTrackInfo and prepareTrackInfoDialog with the activity. It then writes the
 * trackInfo fields, calls updateTrackInfoViews and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257909ShowTrackInfoRunnable
        implements Runnable
{

    final Radio257909 radio;
    final AudioItem track;

    Radio257909ShowTrackInfoRunnable(Radio257909 radioMain, AudioItem audioitem)
    {
        radio = radioMain;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available: only the title and description come from the
        // track, and the other fields are left empty.
        radio.removeDialog(3);
        Radio257909.resetTrackInfo(radio);
        Radio257909.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        // updateTrackInfoViews runs once all six fields hold this track's values.
        Radio257909.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


}

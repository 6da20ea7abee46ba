/*
 * Fallback for Radio257915 that opens dialog 2 from one captured item. The run removes dialog 3
 * and calls dismissTrackInfoProgress, then writes the six trackInfo fields. It calls bindTrackInfo
 * with all of them set and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev665279.app975260;

final class Radio257915ShowTrackInfoRunnable
        implements Runnable
{
    final Radio257915 radio;
    final AudioItem item;

    Radio257915ShowTrackInfoRunnable(Radio257915 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * This shows the dialog with only title and description. Here prepareTrackInfoDialog runs
     * before the fields are set, unlike the listener path.
     */
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always empty here, whatever the item holds.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.bindTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}

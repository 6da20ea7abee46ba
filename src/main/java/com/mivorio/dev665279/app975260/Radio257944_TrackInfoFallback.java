/*
 * A Runnable that closes dialog 3 and the progress indicator, then shows dialog 2 with only the
 * item's title and description. It blanks the artist, album, year and shoutcast fields so values
 * from an earlier track cannot remain.
 */
package com.mivorio.dev665279.app975260;

final class Radio257944_TrackInfoFallback implements Runnable
{
    final Radio257944 radio;
    final AudioItem item;

    Radio257944_TrackInfoFallback(Radio257944 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.hideProgress();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

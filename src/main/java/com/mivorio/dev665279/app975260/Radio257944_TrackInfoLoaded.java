/*
 * A TrackInfoCallback that closes dialog 3 and the progress indicator, fills radio's track-info
 * fields from the item and any StreamInfo, and then shows dialog 2. onError takes the same path
 * with null info, so a failed lookup still shows the title and description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257944_TrackInfoLoaded implements TrackInfoCallback
{
    final Radio257944 radio;
    final AudioItem item;

    Radio257944_TrackInfoLoaded(Radio257944 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onInfoReady(StreamInfo info)
    {
        radio.removeDialog(3);
        radio.hideProgress();
        radio.trackInfoTitle = item.title;
        // Null info, as passed by onError, blanks the artist, album and year instead of leaving
        // the previous track's values in place.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

	@Override
	public final void onError(String error)
    {
        onInfoReady(null);
    }
}

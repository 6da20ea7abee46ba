/*
 * Receives the track info result for one Radio257979 item and shows it in dialog 2. After closing
 * dialog 3 and resetting the state, it writes the track fields, updates the views, sets
 * showingTrackInfo, updates the panel and shows the dialog. The runnable for the no-info case does
 * the same, but updates the panel right after the reset.
 */
package com.mivorio.dev665279.app975260;

final class Radio257979TrackInfoListener
	implements TrackInfoListener
{
	Radio257979TrackInfoListener(Radio257979 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio257979 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// Title and description always come from the item. A null trackInfo leaves artist, album
    	// and year empty.
    	radio.removeDialog(3);
		// Reset runs first, then the fields are filled in.
		Radio257979.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257979.updateTrackInfoViews(radio);
		// showingTrackInfo is set before updateTrackInfoPanel, so the panel update sees the flag
		// already true.
		radio.showingTrackInfo = true;
		Radio257979.updateTrackInfoPanel(radio);
		radio.showDialog(2);
    }
}

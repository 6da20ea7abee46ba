/*
 * Handles the TrackInfoListener result for one item in Radio257950 and opens dialog 2, after
 * closing progress dialog 3 and stopping the refresh animation. The title and description come
 * from the item, and artist, album and year come from trackInfo. The Shoutcast field is always
 * blanked here, because no stream data reaches this listener.
 */
package com.mivorio.dev665279.app975260;

final class Radio257950TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Radio257950 radio;

	Radio257950TrackInfoListener(Radio257950 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// The views are refreshed before clearTrackInfo and before the dialog is shown.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.clearTrackInfo();
		radio.showDialog(2);
	}
}

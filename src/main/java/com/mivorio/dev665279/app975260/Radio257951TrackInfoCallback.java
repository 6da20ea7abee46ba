/*
 * Handles the result of a track info lookup for one item. onInfoReady clears the radio's fields
 * and copies the title and description from the item and the artist, album and year from the
 * result, then refreshes the views and shows dialog 2. onError goes down the same path with null.
 */
package com.mivorio.dev665279.app975260;

/**
 * Fills the track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Radio257951TrackInfoCallback implements TrackInfoCallback {
	final Radio257951 radio;
	
	final AudioItem item;

	// +++++++++++++++++++++++++++++++ constructors ++++++++++++++++++++++++++++++

	Radio257951TrackInfoCallback(Radio257951 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo trackInfo) {
		radio.removeDialog(3);
		// Clears earlier values so nothing from a previous track is left in the fields.
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// onError always passes null, so after a failure artist, album and year stay empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is left blank on both the success and the error path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views and flag are set before the dialog is prepared and shown.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	@Override
	public final void onError(String error) {
		onInfoReady(null);
	}

}

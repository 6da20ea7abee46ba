package com.mivorio.dev665279.app975260;

/**
 * Closes dialog 3, then fills the radio's track fields, blanking artist, title and album when
 * trackInfo is null. trackDetails is always cleared.
 */
final class Radio257954TrackInfoListener implements TrackInfoListener {
	final Radio257954 radio;
	final AudioItem item;
	
	Radio257954TrackInfoListener(Radio257954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		//stop the progress bar
		radio.removeDialog(3);
		radio.stopProgressTimer();
		//update controls
		radio.itemTitle = item.title;
		if (trackInfo != null) {
			//set the track info
			radio.trackArtist = trackInfo.artist;
			radio.trackTitle = trackInfo.title;
			radio.trackAlbum = trackInfo.album;
		}
		else {
			//reset the track info
			radio.trackArtist = "";
			radio.trackTitle = "";
			radio.trackAlbum = "";
		}
		radio.trackDetails = "";
		radio.itemDescription = item.description;
		// Runs only after every field above is set, before dialog 2 is shown.
		radio.updateTrackInfo();
		radio.playerShown = true;
		radio.resetScrolling();
		//show the player dialog
		radio.showDialog(2);
	}
}

/*
 * Fills the radio's track-info fields once a track-info lookup returns, then refreshes the views,
 * marks the info as showing and displays dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio257931 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio257931 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still leads to the dialog, with artist, album and year set to empty strings
		// instead of null.
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;    						
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();		
		radio.showingTrackInfo = true;
		// The dialog is prepared only after all fields are set.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}	
}

/*
 * Receives fetched track info for item and shows it in the radio's dialog 2. It copies item's own
 * title and description, plus the fetched title, artist and album, into the radio's info fields,
 * then refreshes and shows the dialog.
 */
package com.mivorio.dev665279.app975260;

final class Radio257946TrackInfoListener implements TrackInfoListener {

	final Radio257946	radio;
	final AudioItem		item;
	
	Radio257946TrackInfoListener(Radio257946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Closes dialog 3 and stops the pending request before dialog 2 is shown. A null trackInfo
	 * leaves title, artist and album blank, and the item's own title and description are still
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
    	radio.infoItemTitle = item.title;
		if (trackInfo != null) {
			radio.infoTitle = trackInfo.title;
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
		} else {
			radio.infoTitle = "";
			radio.infoArtist = "";
			radio.infoAlbum = "";
		}
		// The comment field is cleared on both paths, so no fetched value ever fills it.
		radio.infoComment = "";
		radio.infoDescription = item.description;
		radio.updateTrackInfo();
		radio.infoDialogShown = true;
    	radio.prepareTrackInfoDialog();
    	radio.showDialog(2);
	}
}

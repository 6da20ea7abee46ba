/*
 * Fills the radio's track-info fields from the item alone: title and description come from the
 * item, and artist, album, year and shoutcast are blanked before dialog 2 is shown.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio257931 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio257931 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The dialog is prepared before the fields are assigned.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();		
		radio.showingTrackInfo = true;
		radio.showDialog(2);		
	}
}

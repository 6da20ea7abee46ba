/*
 * A Runnable that, run once, closes dialog 3, clears the radio's track info state and prepares the
 * track info dialog, then fills in the fields from the item and opens dialog 2.
 */
package com.mivorio.dev665279.app975260;

/**
 * Shows track info for the item using only its title and description.
 */
final class Radio257951ShowTrackInfoRunnable implements Runnable {
	final Radio257951 radio;
	
	final AudioItem item;

	// +++++++++++++++++++++++++++++++ constructors ++++++++++++++++++++++++++++++

	Radio257951ShowTrackInfoRunnable(Radio257951 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Here the dialog is prepared before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Only the title and description come from the item; artist, album, year and shoutcast are
		// set to empty strings, so updateTrackInfoViews shows them blank.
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

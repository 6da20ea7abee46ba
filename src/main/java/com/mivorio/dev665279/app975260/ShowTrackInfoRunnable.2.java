/*
 * Removes dialog 3, refills the radio's track info fields from the item's title and description
 * with the other fields blank, marks showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio257911 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio257911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoDialog();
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

/*
 * Loads an item's title and description into the radio's track-info dialog, blanks the other info
 * fields, then shows dialog 2 after removing dialog 3 and cancelling the info timeout.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackRunnable implements Runnable {
	final Radio257910 radio;
	final AudioItem item;

	ShowTrackRunnable(Radio257910 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

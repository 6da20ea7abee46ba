/*
 * Rebuilds Radio257947's track info dialog from an AudioItem alone. When run, it closes progress
 * dialog 3, resets and lays out the track info, then blanks artist, album, year and Shoutcast and
 * shows dialog 2 with the item's title and description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257947ShowTrackInfoRunnable implements Runnable {
	final Radio257947 radio;
	final AudioItem item;

	Radio257947ShowTrackInfoRunnable(final Radio257947 outer, final AudioItem item) {
		this.radio = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same dialog as a null TrackInfo result; only title and description come from
		// item.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoLayout();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoState();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

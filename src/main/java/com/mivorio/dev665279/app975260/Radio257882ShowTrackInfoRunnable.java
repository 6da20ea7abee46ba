/*
 * Shows dialog 2 on a Radio257882 with track info taken only from the AudioItem. It calls
 * access$5400 before the fields are set, whereas Radio257882TrackInfoListener calls it after
 * showingTrackInfo.
 */
package com.mivorio.dev665279.app975260;

final class Radio257882ShowTrackInfoRunnable implements Runnable {
	Radio257882ShowTrackInfoRunnable(Radio257882 arg1, AudioItem item) {
		owner = arg1;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio257882.access$5200(owner);
		Radio257882.access$5400(owner);
		// Same fields as the track-info listener fills, with no info available, so artist, album
		// and year are blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// access$5000 runs only after all six fields are set.
		Radio257882.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	private final Radio257882 owner;
	private final AudioItem item;
}

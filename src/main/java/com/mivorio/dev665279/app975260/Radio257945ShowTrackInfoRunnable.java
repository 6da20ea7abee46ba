/*
 * Fills the outer activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blanked, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257945ShowTrackInfoRunnable implements Runnable {
	Radio257945ShowTrackInfoRunnable(Radio257945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the Radio257945TrackInfoListener listener given null info, except the timer is stopped
		// before the fields are filled.
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoFetch();
		this.outer.stopTrackInfoTimer();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.ensureTrackInfoTables();
		// The flag is set before showDialog(2), so it is already true when dialog 2 opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
	
	final Radio257945 outer;
	final AudioItem item;
}

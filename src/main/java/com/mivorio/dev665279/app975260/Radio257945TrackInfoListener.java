/*
 * Loads a track-info lookup result for one item into the outer activity's fields. Title and
 * description always come from the item, and artist, album and year come from the info. Shoutcast
 * is always blank. It then marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev665279.app975260;

final class Radio257945TrackInfoListener implements TrackInfoListener {
	Radio257945TrackInfoListener(Radio257945 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoFetch();
		this.outer.trackInfoTitle = this.item.title;
		// Null info still opens the dialog, with artist, album and year blanked so values from an
		// earlier track are not shown.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.ensureTrackInfoTables();
		this.outer.showingTrackInfo = true;
		// Here the timer stops only after every field is set and the flag is raised.
		this.outer.stopTrackInfoTimer();
		this.outer.showDialog(2);
	}
	
	final Radio257945 outer;
	final AudioItem item;
}

/*
 * Runnable that swaps dialog 3 for dialog 2 on Radio257920. It fills the track-info fields from
 * the item's title and description only, and leaves artist, album, year and the Shoutcast field
 * empty.
 */
package com.mivorio.dev665279.app975260;

final class Radio257920ShowTrackInfoTask implements Runnable {
	final Radio257920 outer;
    final AudioItem item;
	
	Radio257920ShowTrackInfoTask(Radio257920 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio257920.clearTrackInfo(outer);
		Radio257920.dismissPendingDialogs(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio257920.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

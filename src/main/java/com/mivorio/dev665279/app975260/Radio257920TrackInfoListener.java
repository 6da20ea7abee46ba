/*
 * Receives looked-up track info for one item and shows it in dialog 2 on Radio257920 in place of
 * dialog 3.
 */
package com.mivorio.dev665279.app975260;

final class Radio257920TrackInfoListener implements TrackInfoListener {
	final Radio257920 outer;
    final AudioItem item;
	
	Radio257920TrackInfoListener(Radio257920 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Radio257920.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with title and description from the item and empty
		// artist, album and year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio257920.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		// Pending dialogs are dismissed only after the views are refreshed, just before dialog 2
		// is shown.
		Radio257920.dismissPendingDialogs(outer);
		outer.showDialog(2);
	}

}

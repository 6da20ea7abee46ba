/*
 * Fills the owning activity's track info fields from one audio item and shows the track info
 * dialog, using only the item's title and description.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoRunnable implements Runnable {
	
	/* The activity showing the track info */
	private final Radio257926 owner;
	/* The audio item to get info on */
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Radio257926 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so earlier values do not remain; the
		// refresh below must follow every assignment.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;						
		owner.showDialog(2);
	}

}

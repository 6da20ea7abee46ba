/*
 * Shows the track-info dialog for an item without stream metadata: it closes the loading dialog
 * and resets the owner's track info. It fills in title and description from the item, blanks the
 * other fields, refreshes the display and opens the dialog.
 */
package com.mivorio.dev665279.app975260;

final class ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Radio257896 owner;

	ShowTrackInfoTask(final Radio257896 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the loading dialog
		owner.removeDialog(3);
		Radio257896.clearTrackInfo(owner);
		Radio257896.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio257896.updateTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

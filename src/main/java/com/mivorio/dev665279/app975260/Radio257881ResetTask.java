/*
 * Closes dialog 3 and opens dialog 2 for one item, with its title and description shown, artist,
 * album, year and shoutcast cleared, and scroll reset to top.
 */
package com.mivorio.dev665279.app975260;

final class Radio257881ResetTask implements Runnable {

	final Radio257881 owner;
	final AudioItem item;

	Radio257881ResetTask(Radio257881 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}

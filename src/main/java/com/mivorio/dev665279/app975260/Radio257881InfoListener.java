/*
 * Callback for one item's track-info lookup that swaps the owner's dialog 3 for dialog 2. It fills
 * the owner's trackInfo fields from the StreamInfo, or with empty strings when none arrives. An
 * error takes the null path, so the dialog still opens with the item's title and description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257881InfoListener implements TrackInfoCallback {

	final Radio257881 owner;
	final AudioItem item;

	Radio257881InfoListener(Radio257881 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamInfo trackInfo) {
		// Replace dialog 3 with the track info dialog (2).
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	@Override
	public final void onError(String error) {
		onInfoReady(null);
	}

}

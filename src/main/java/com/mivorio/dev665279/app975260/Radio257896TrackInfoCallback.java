/*
 * Copies the result of a track-info lookup for one AudioItem into the owning Radio257896's
 * track-info fields, then refreshes its display and opens dialog 2. A null result still opens the
 * dialog, showing only the item's own title and description.
 */
package com.mivorio.dev665279.app975260;

final class Radio257896TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Radio257896 owner;

	Radio257896TrackInfoCallback(final Radio257896 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Removes the loading dialog before dialog 2 is shown. Without trackInfo, the artist,
		// album and year are left blank.
		owner.removeDialog(3);
		// Clear the current info
		Radio257896.clearTrackInfo(owner);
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
		// The shoutcast field is always emptied here, so stream figures left over from an earlier
		// lookup never show beside this item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The display is refreshed before showingTrackInfo is set and the dialog is opened.
		Radio257896
			.updateTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		Radio257896
			.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}

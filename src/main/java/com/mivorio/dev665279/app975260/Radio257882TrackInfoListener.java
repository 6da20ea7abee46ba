/*
 * Holds one Radio257882 and AudioItem. On a result it refills the owner's trackInfo fields, calls
 * access$5000, sets showingTrackInfo, calls access$5400 and then shows dialog 2.
 * Radio257882ShowTrackInfoRunnable writes the same values as the null-info case here.
 */
package com.mivorio.dev665279.app975260;

final class Radio257882TrackInfoListener implements TrackInfoListener {
	Radio257882TrackInfoListener(Radio257882 arg1, AudioItem item) {
		owner = arg1;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog(3);
		Radio257882.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// When info is null, artist, album and year become empty strings, so later code never sees
		// null there. Title and description always come from item.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio257882.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio257882.access$5400(owner);
		owner.showDialog(2);
	}
	private final AudioItem item;
	private final Radio257882 owner;
}

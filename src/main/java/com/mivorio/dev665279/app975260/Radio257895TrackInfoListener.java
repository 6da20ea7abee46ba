/*
 * TrackInfoListener that fills the activity's track-info fields for val$item and opens dialog 2.
 * Title and description always come from the item, and artist, album and year come from trackInfo
 * when it is not null. access$5200 runs right after dialog 3 is removed and before any field is
 * set.
 */
package com.mivorio.dev665279.app975260;

final class Radio257895TrackInfoListener implements TrackInfoListener {

	final Radio257895 this$0;
	final AudioItem val$item;

	Radio257895TrackInfoListener(final Radio257895 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Radio257895.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared for items handled through this listener.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The fields must be set before access$5000 and showDialog, which come after them.
		Radio257895.access$5000(this$0);
		this$0.showingTrackInfo = true;
		// access$5400 runs last here, after access$5000 and the flag and just before
		// showDialog(2).
		Radio257895.access$5400(this$0);
		this$0.showDialog(2);
	}

}
